/*
 * Resolves glTF texture references in a parsed JSON root to Minecraft texture identifiers,
 * decoding and registering images as dynamic textures where needed. texture() follows
 * textureInfo.index to textures[].source and then to images[]. image() decodes an embedded buffer
 * view, a data URI or a file under the base directory, and caches the result per image index. Each
 * identifier it registers is appended to the caller's dynamicTextures list; identifiers parsed
 * from a uri are returned without being added. Missing or out-of-range references give the
 * intentional missing texture, and an absent textureInfo gives a shared 1x1 white texture.
 */
package me.valvotra.modelchanger.model.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class GltfTextureLoader {
	private final Identifier modelId;
	private final JsonObject root;
	/**
	 * The GLB binary chunk that bufferView byte offsets index into; when it is null, every
	 * buffer-view image throws.
	 */
	private final byte[] binaryChunk;
	private final Path baseDirectory;
	/**
	 * When set, every decoded image is given full alpha before upload.
	 */
	private final boolean forceOpaqueTextures;
	/**
	 * Image index to resolved identifier, including missing-texture and identifier results, so a
	 * repeated lookup neither decodes again nor adds to dynamicTextures again.
	 */
	private final Map<Integer, Identifier> imageCache = new HashMap<>();
	/**
	 * Created on first use; later calls return it without adding it to the list again.
	 */
	private Identifier whiteTexture;

	public GltfTextureLoader(Identifier modelId, JsonObject root, byte[] binaryChunk, Path baseDirectory, boolean forceOpaqueTextures) {
		this.modelId = modelId;
		this.root = root;
		this.binaryChunk = binaryChunk;
		this.baseDirectory = baseDirectory;
		this.forceOpaqueTextures = forceOpaqueTextures;
	}

	public Identifier texture(JsonObject textureInfo, List<Identifier> dynamicTextures) throws IOException {
		if (textureInfo == null || !textureInfo.has("index")) {
			return whiteTexture(dynamicTextures);
		}
		JsonArray textures = root.getAsJsonArray("textures");
		if (textures == null) {
			return TextureManager.INTENTIONAL_MISSING_TEXTURE;
		}
		int textureIndex = textureInfo.get("index").getAsInt();
		if (textureIndex < 0 || textureIndex >= textures.size()) {
			return TextureManager.INTENTIONAL_MISSING_TEXTURE;
		}
		JsonObject texture = textures.get(textureIndex).getAsJsonObject();
		if (!texture.has("source")) {
			return TextureManager.INTENTIONAL_MISSING_TEXTURE;
		}
		// The source index is range-checked in image().
		return image(texture.get("source").getAsInt(), dynamicTextures);
	}

	public Identifier whiteTexture(List<Identifier> dynamicTextures) throws IOException {
		if (whiteTexture != null) {
			return whiteTexture;
		}
		whiteTexture = Identifier.fromNamespaceAndPath(
			modelId.getNamespace(),
			"dynamic/" + sanitize(modelId.getPath()) + "/white"
		);
		// A single opaque white pixel, 0xFFFFFFFF.
		NativeImage image = new NativeImage(1, 1, false);
		image.setPixel(0, 0, 0xFFFFFFFF);
		DynamicTexture texture = new DynamicTexture(() -> whiteTexture.toString(), image);
		Minecraft.getInstance().getTextureManager().register(whiteTexture, texture);
		texture.upload();
		dynamicTextures.add(whiteTexture);
		return whiteTexture;
	}

	private Identifier image(int imageIndex, List<Identifier> dynamicTextures) throws IOException {
		Identifier cached = imageCache.get(imageIndex);
		if (cached != null) {
			return cached;
		}
		JsonArray images = root.getAsJsonArray("images");
		if (images == null || imageIndex < 0 || imageIndex >= images.size()) {
			return TextureManager.INTENTIONAL_MISSING_TEXTURE;
		}
		JsonObject image = images.get(imageIndex).getAsJsonObject();
		Identifier identifier;
		// bufferView takes precedence over uri when both are present; a data: uri is decoded
		// inline and any other uri is resolved as a file or an identifier.
		if (image.has("bufferView")) {
			identifier = registerDynamicTexture(imageIndex, readBufferView(image.get("bufferView").getAsInt()));
			dynamicTextures.add(identifier);
		} else if (image.has("uri")) {
			String uri = image.get("uri").getAsString();
			if (uri.startsWith("data:")) {
				identifier = registerDynamicTexture(imageIndex, decodeDataUri(uri));
				dynamicTextures.add(identifier);
			} else {
				identifier = resolveExternalUri(imageIndex, uri, dynamicTextures);
			}
		} else {
			identifier = TextureManager.INTENTIONAL_MISSING_TEXTURE;
		}
		// Reached only on success, so an image whose decoding threw is not cached and is tried
		// again on the next call.
		imageCache.put(imageIndex, identifier);
		return identifier;
	}

	private Identifier registerDynamicTexture(int imageIndex, byte[] data) throws IOException {
		// Keyed by image index, e.g. model id modelchanger:local/a.glb and image 2 give
		// modelchanger:dynamic/local/a.glb/2.
		Identifier identifier = Identifier.fromNamespaceAndPath(
			modelId.getNamespace(),
			"dynamic/" + sanitize(modelId.getPath()) + "/" + imageIndex
		);
		NativeImage image = readImage(data);
		if (forceOpaqueTextures) {
			makeOpaque(image);
		}
		DynamicTexture texture = new DynamicTexture(() -> identifier.toString(), image);
		Minecraft.getInstance().getTextureManager().register(identifier, texture);
		texture.upload();
		return identifier;
	}

	private NativeImage readImage(byte[] data) throws IOException {
		try {
			// NativeImage.read is tried first; if it fails, ImageIO decodes other formats such as
			// JPEG, and the first exception is rethrown if ImageIO returns null too.
			return NativeImage.read(data);
		} catch (IOException pngException) {
			try (ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
				BufferedImage image = ImageIO.read(stream);
				if (image == null) {
					throw pngException;
				}
				NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						// Copied pixel by pixel from getRGB, which returns a packed ARGB value.
						nativeImage.setPixel(x, y, image.getRGB(x, y));
					}
				}
				return nativeImage;
			}
		}
	}

	private void makeOpaque(NativeImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// OR with 0xFF000000 sets the top (alpha) byte to 255 and keeps the colour bytes,
				// e.g. 0x80336699 becomes 0xFF336699.
				image.setPixel(x, y, image.getPixel(x, y) | 0xFF000000);
			}
		}
	}

	private byte[] readBufferView(int bufferViewIndex) throws IOException {
		if (binaryChunk == null) {
			throw new IOException("GLB image buffer is missing");
		}
		JsonArray bufferViews = root.getAsJsonArray("bufferViews");
		if (bufferViews == null || bufferViewIndex < 0 || bufferViewIndex >= bufferViews.size()) {
			throw new IOException("Invalid image bufferView: " + bufferViewIndex);
		}
		JsonObject bufferView = bufferViews.get(bufferViewIndex).getAsJsonObject();
		// Offsets count from the start of the binary chunk; a missing byteLength gives an empty
		// array, and a range past the chunk end makes arraycopy throw IndexOutOfBoundsException.
		int offset = getInt(bufferView, "byteOffset", 0);
		int length = getInt(bufferView, "byteLength", 0);
		byte[] result = new byte[length];
		System.arraycopy(binaryChunk, offset, result, 0, length);
		return result;
	}

	private byte[] decodeDataUri(String uri) throws IOException {
		// The metadata is everything before the first comma, e.g.
		// "data:image/png;base64,<payload>" splits at the comma that follows base64.
		int comma = uri.indexOf(',');
		if (comma < 0) {
			throw new IOException("Invalid data URI texture");
		}
		String metadata = uri.substring(0, comma);
		String payload = uri.substring(comma + 1);
		// Only a ";base64" suffix selects Base64. Otherwise the payload is percent-decoded, each
		// escape giving one byte.
		if (metadata.endsWith(";base64")) {
			return Base64.getDecoder().decode(payload);
		}
		return URLDecoder.decode(payload, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
	}

	private Identifier resolveExternalUri(int imageIndex, String uri, List<Identifier> dynamicTextures) throws IOException {
		// The uri is percent-decoded ("my%20skin.png" names "my skin.png"); a '+' stays a '+'.
		uri = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
		// Without a base directory, only the identifier routes below are tried.
		if (baseDirectory != null) {
			Path root = baseDirectory.toAbsolutePath().normalize();
			Path resolved;
			try {
				// Backslashes become slashes and the path is normalized before the containment
				// check, so "../x.png" ends up outside root and is not read.
				resolved = root.resolve(uri.replace('\\', '/')).normalize();
			} catch (InvalidPathException e) {
				// Not a file name on this system, such as "minecraft:textures/x.png" on Windows.
				resolved = null;
			}
			// A file that lies outside the base directory or does not exist falls through to the
			// identifier routes instead of failing.
			if (resolved != null && resolved.startsWith(root) && Files.isRegularFile(resolved)) {
				Identifier identifier = registerDynamicTexture(imageIndex, Files.readAllBytes(resolved));
				dynamicTextures.add(identifier);
				return identifier;
			}
		}

		Identifier direct = Identifier.tryParse(uri);
		// A colon is required after the first character, so "skin.png" parses but is treated as
		// relative, while "minecraft:textures/x.png" is returned as is.
		if (direct != null && uri.indexOf(':') > 0) {
			return direct;
		}

		// Relative uris resolve against the model id's folder, e.g. id path local/a.glb with uri
		// ../tex/b.png gives local/../tex/b.png, which normalizes to tex/b.png.
		String basePath = modelId.getPath();
		int slash = basePath.lastIndexOf('/');
		String prefix = slash >= 0 ? basePath.substring(0, slash + 1) : "";
		return Identifier.fromNamespaceAndPath(modelId.getNamespace(), normalizePath(prefix + uri));
	}

	private static String normalizePath(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : path.replace('\\', '/').split("/")) {
			// Empty segments from doubled or leading slashes and "." segments are dropped.
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			// ".." removes one segment and is ignored when nothing is left, so "../../a.png" gives
			// "a.png".
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}

	private static String sanitize(String path) {
		return path.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
	}

	private static int getInt(JsonObject object, String key, int fallback) {
		return object.has(key) ? object.get(key).getAsInt() : fallback;
	}
}

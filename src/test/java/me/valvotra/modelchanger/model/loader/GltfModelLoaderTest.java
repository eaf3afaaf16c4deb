/*
 * Builds GLB files in memory with the Glb helper, feeds them to GltfModelLoader and checks the
 * ExternalModel it returns. The checks cover mesh parts and their node and skin bindings,
 * generated normals and renormalised weights, materials and textures, bounds and animation poses.
 * Accessors are numbered in the order floats and bytes calls add them, and that index is what the
 * JSON text refers to. Textures land in the game's TextureManager under dynamic() ids, where
 * pixel() reads them back to check colour and alpha. Malformed files must fail with an IOException
 * whose exact message assertRefused compares.
 */
package me.valvotra.modelchanger.model.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import me.valvotra.modelchanger.GameTest;
import me.valvotra.modelchanger.Glb;
import me.valvotra.modelchanger.model.AnimationContext;
import me.valvotra.modelchanger.model.ExternalModel;
import me.valvotra.modelchanger.model.Material;
import me.valvotra.modelchanger.model.Material.AlphaMode;
import me.valvotra.modelchanger.model.MeshPart;
import me.valvotra.modelchanger.model.ModelBounds;
import me.valvotra.modelchanger.model.ModelPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GltfModelLoaderTest extends GameTest {
	private static final Identifier ID = Identifier.fromNamespaceAndPath("modelchanger", "test/model.glb");
	private final GltfModelLoader loader = new GltfModelLoader();

	@Test
	void loadsASceneWithNodesSkinAnimationMaterialAndEmbeddedTexture() throws IOException {
		Glb glb = new Glb();
		// Accessors 0 to 6 in order: positions, indices, joints (all joint 0), weights (all on the
		// first joint), the inverse bind matrix, key times and translation keys; the PNG then
		// becomes buffer view 7.
		glb.floats("VEC3", 0, 0, 0, 1, 0, 0, 0, 1, 0);
		glb.bytes("SCALAR", 3, 0, 1, 2);
		glb.bytes("VEC4", 3, new int[12]);
		glb.floats("VEC4", 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0);
		// Column-major, so the last column makes this a translation by (0, -3, 0).
		glb.floats("MAT4", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -3, 0, 1);
		glb.floats("SCALAR", 0, 1);
		glb.floats("VEC3", 0, 0, 0, 2, 0, 0);
		glb.view(png(0x80AABBCC));
		// Root node 0 at (2, 0, 0) holds node 1 at (0, 3, 0), which carries the mesh and is the
		// skin's only joint; the idle clip moves node 0 from x 0 to x 2 over one second.
		glb.set("scenes", "[{nodes: [0]}]").set("nodes", "[{translation: [2, 0, 0], children: [1]}, {translation: [0, 3, 0], mesh: 0, skin: 0}]")
			.set("meshes", "[{primitives: [{attributes: {POSITION: 0, JOINTS_0: 2, WEIGHTS_0: 3}, indices: 1, material: 0}]}]")
			.set("skins", "[{joints: [1], inverseBindMatrices: 4}]")
			.set("materials", "[{pbrMetallicRoughness: {baseColorFactor: [0.2, 0.4, 0.6, 1], baseColorTexture: {index: 0}}}]")
			.set("textures", "[{source: 0}]").set("images", "[{bufferView: 7}]")
			.set("animations", "[{name: idle, samplers: [{input: 5, output: 6}], channels: [{sampler: 0, target: {node: 0, path: translation}}]}]");

		ExternalModel model = loader.load(ID, glb.build());
		MeshPart part = model.parts().get(0);
		assertEquals(List.of(1, 3, 1, 0, true), List.of(model.parts().size(), part.vertexCount(), part.nodeIndex(), part.skinIndex(), part.skinned()));
		// Factors 0.2, 0.4, 0.6 and 1 times 255 give 0x33, 0x66, 0x99 and 0xFF; the texture's 0x80
		// alpha comes back as 0xFF because the plain load keeps materials opaque.
		assertEquals(0xFF336699, part.material().color());
		assertEquals(0xFFAABBCC, pixel(part.material().texture()));
		// Skinned by joint node 1 (at 2, 3, 0) and its inverse bind matrix (0, -3, 0).
		assertEquals(new ModelBounds(2, 0, 0, 3, 1, 0), model.bounds());
		// Ten ticks is half of the one-second clip, so node 0 sits at x 1 and node 1 at (1, 3, 0).
		ModelPose pose = model.pose(idle(10));
		assertMatrix(new Matrix4f().translation(1, 3, 0), pose.nodeMatrices()[1]);
		// Skin matrix = joint world matrix times inverse bind: translation (1, 3, 0) followed by
		// (0, -3, 0) leaves (1, 0, 0).
		assertMatrix(new Matrix4f().translation(1, 0, 0), pose.skinMatrices()[0][0]);
	}

	@Test
	void refusesMalformedFilesSayingWhy() {
		byte[] triangle = Glb.triangle().build();
		// A lone JSON chunk holding {}, wrapped below by Glb.file with whichever version a case
		// needs.
		byte[] empty = Glb.chunk(Glb.JSON, "{}".getBytes(StandardCharsets.UTF_8));
		// Three bytes are too short for a header, and bare JSON lacks the binary header; both get
		// the same message.
		assertRefused("File is not a GLB asset", new byte[] {'g', 'l', 'T'});
		assertRefused("File is not a GLB asset", "{\"asset\": {}}".getBytes(StandardCharsets.UTF_8));
		assertRefused("Unsupported GLB version: 3", Glb.file(3, empty));
		// Dropping the last four bytes leaves the file shorter than the total length its header
		// declares.
		assertRefused("Invalid GLB length", Arrays.copyOf(triangle, triangle.length - 4));
		assertRefused("GLB JSON chunk is missing", Glb.file(2, Glb.chunk(Glb.BIN, new byte[4])));
		// Cutting the chunk to 9 bytes, an 8-byte chunk header plus one byte, leaves its declared
		// length running past the end of the file.
		assertRefused("Invalid GLB chunk length", Glb.file(2, Arrays.copyOf(empty, 9)));
		// A well-formed container with no meshes is still refused.
		assertRefused("GLB does not contain renderable triangle meshes", Glb.file(2, empty));
		// Four VEC3 floats need 48 bytes, more than buffer view 0 holds for the triangle's three
		// vertices; the message names the accessor index.
		assertRefused("GLB accessor exceeds buffer bounds: 0", Glb.triangle().set("accessors", "[{bufferView: 0, componentType: 5126, count: 4, type: VEC3}]").build());
	}

	@Test
	void expandsStripsAndFansAndRefusesBrokenPrimitives() throws IOException {
		Glb glb = new Glb();
		// Five vertices on the x axis, each x equal to its index, then the indices 4, 3, 2, 1, 0
		// as accessor 1.
		glb.floats("VEC3", 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0);
		glb.bytes("SCALAR", 5, 4, 3, 2, 1, 0);
		// Part 0 is a triangle strip (mode 5) over the unindexed vertices, part 1 a fan (mode 6)
		// over the reversed indices.
		List<MeshPart> parts = loader.load(ID, glb.set("meshes", mesh("mode: 5", "mode: 6, indices: 1")).build()).parts();
		// Each vertex's x is its source index; odd strip triangles swap their first two vertices.
		assertArrayEquals(new double[] {0, 1, 2, 2, 1, 3, 2, 3, 4}, xs(parts.get(0)), 0);
		// A fan keeps its first vertex: 4, 3, 2, 1, 0 give (4, 3, 2), (4, 2, 1) and (4, 1, 0).
		assertArrayEquals(new double[] {4, 3, 2, 4, 2, 1, 4, 1, 0}, xs(parts.get(1)), 0);

		// Plain triangles (mode 4) need a multiple of three vertices, and five is refused.
		assertRefused("GLB triangle primitive has invalid vertex count: 5", glb.set("meshes", mesh("mode: 4")).build());
		Glb outOfRange = Glb.triangle();
		// Index 3 points past the triangle's three vertices.
		outOfRange.bytes("SCALAR", 3, 0, 1, 3);
		assertRefused("GLB primitive index out of bounds: 3", outOfRange.set("meshes", mesh("indices: 1")).build());
		assertRefused("GLB mesh primitive is missing POSITION attribute", Glb.triangle().set("meshes", "[{primitives: [{attributes: {}}]}]").build());
		// A line primitive (mode 1) is dropped, leaving no triangles and so the same refusal as an
		// empty file.
		assertRefused("GLB does not contain renderable triangle meshes", Glb.triangle().set("meshes", mesh("mode: 1")).build());
	}

	@Test
	void aSceneLoadsEachNodeOnceElseEveryMeshLoadsUnbound() throws IOException {
		Glb glb = Glb.triangle().set("meshes", "[{primitives: [{attributes: {POSITION: 0}}]}, {primitives: [{attributes: {POSITION: 0}}]}]");
		// With no scene, each mesh becomes one part with node and skin -1.
		List<List<Integer>> unbound = List.of(List.of(-1, -1), List.of(-1, -1));
		assertEquals(unbound, bindings(glb.build()));
		// Scene 1, the default, lists node 1 (mesh 1, skin 0) and node 0, whose child is node 1
		// again; node 1 yields one part, and node 2 with mesh 0 is only in scene 0.
		glb.set("scenes", "[{nodes: [2]}, {nodes: [1, 0]}]").set("scene", "1").set("nodes", "[{children: [1]}, {mesh: 1, skin: 0}, {mesh: 0}]");
		assertEquals(List.of(List.of(1, 0)), bindings(glb.build()));
		// Nodes without meshes leave the scene with nothing to draw, so every mesh loads unbound
		// again.
		assertEquals(unbound, bindings(glb.set("nodes", "[{}, {}, {}]").build()));
	}

	@Test
	void verticesGetNormalsWhenAbsentRenormalisedWeightsAndUvs() throws IOException {
		Glb glb = Glb.triangle();
		// Each vertex gets joints 1 and 2 with weights 1 and 1, which sum to 2; then UVs, then
		// normals of length 2 along -z for the second primitive.
		glb.bytes("VEC4", 3, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0);
		glb.floats("VEC4", 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0);
		glb.floats("VEC2", 0.25F, 0.75F, 0, 0, 1, 1);
		glb.floats("VEC3", 0, 0, -2, 0, 0, -2, 0, 0, -2);
		List<MeshPart> parts = loader.load(ID, glb.set("meshes", "[{primitives: [{attributes: {POSITION: 0, JOINTS_0: 1, WEIGHTS_0: 2, TEXCOORD_0: 3}}, {attributes: {POSITION: 0, NORMAL: 4}}]}]").build()).parts();
		MeshPart computed = parts.get(0);
		// With no NORMAL attribute, the normal is computed from the triangle's positions, here +z.
		assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1}, computed.normals(), 1e-6F);
		assertArrayEquals(new int[] {1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0}, computed.joints());
		// Weights 1 and 1 are divided by their sum of 2, giving 0.5 each.
		assertArrayEquals(new float[] {0.5F, 0.5F, 0, 0, 0.5F, 0.5F, 0, 0, 0.5F, 0.5F, 0, 0}, computed.weights(), 1e-6F);
		assertArrayEquals(new float[] {0.25F, 0.75F, 0, 0, 1, 1}, computed.uvs(), 0);
		// A given normal of length 2 is scaled to unit length.
		assertArrayEquals(new float[] {0, 0, -1, 0, 0, -1, 0, 0, -1}, parts.get(1).normals(), 1e-6F);
	}

	@Test
	void materialsKeepAlphaAndSidesOnlyWhenAsked() throws IOException {
		// Material 0 is orange with 0.25 alpha and BLEND, material 1 is MASK and double-sided, and
		// primitive 2 names material index 2, which doesn't exist.
		byte[] data = Glb.triangle()
			.set("materials", "[{pbrMetallicRoughness: {baseColorFactor: [1, 0.5, 0, 0.25]}, alphaMode: BLEND}, {alphaMode: MASK, doubleSided: true}]")
			.set("meshes", mesh("material: 0", "material: 1", "material: 2")).build();
		Identifier white = dynamic("white");
		// Plain load: alpha forced to 0xFF, mode OPAQUE and the last field true for both, whatever
		// the file says; the missing material falls back to Material.DEFAULT. Channels 1 and 0.5
		// give 0xFF and 0x80 (127.5 rounded).
		assertEquals(List.of(new Material(white, 0xFFFF8000, AlphaMode.OPAQUE, true), new Material(white, 0xFFFFFFFF, AlphaMode.OPAQUE, true), Material.DEFAULT), materials(loader.load(ID, data)));
		// With both trailing flags false, alpha 0.25 becomes 0x40 (63.75 rounded), BLEND and MASK
		// are kept, and the last field follows doubleSided.
		assertEquals(List.of(new Material(white, 0x40FF8000, AlphaMode.BLEND, false), new Material(white, 0xFFFFFFFF, AlphaMode.MASK, true), Material.DEFAULT), materials(loader.load(ID, data, null, false, false)));
		// Untextured materials share one registered white texture.
		assertEquals(0xFFFFFFFF, pixel(white));
	}

	@Test
	void texturesComeFromTheBinaryChunkDataUrisFilesBesideOrIds(@TempDir Path directory) throws IOException {
		Path models = Files.createDirectories(directory.resolve("models"));
		// One PNG beside the model with a space in its name, and one in the parent directory,
		// outside models.
		Files.write(models.resolve("my skin.png"), png(0x80778899));
		Files.write(directory.resolve("outside.png"), png(0x80000000));
		Glb glb = Glb.triangle();
		glb.view(png(0x80112233));
		// Images: buffer view 1, a base64 data URI, a percent-encoded file name, a path climbing
		// out of models, and a namespaced id; material 5 names texture 5, which doesn't exist.
		glb.set("images", "[{bufferView: 1}, {uri: 'data:image/png;base64," + Base64.getEncoder().encodeToString(png(0x80445566))
			+ "'}, {uri: 'my%20skin.png'}, {uri: '../outside.png'}, {uri: 'minecraft:textures/block/stone.png'}]")
			.set("textures", list(5, i -> "{source: " + i + "}"))
			.set("materials", list(6, i -> "{pbrMetallicRoughness: {baseColorTexture: {index: " + i + "}}}"))
			.set("meshes", "[{primitives: " + list(6, i -> "{attributes: {POSITION: 0}, material: " + i + "}") + "}]");
		byte[] data = glb.build();

		ExternalModel model = loader.load(ID, data, models);
		List<Identifier> dynamic = List.of(dynamic(0), dynamic(1), dynamic(2));
		List<Identifier> textures = model.parts().stream().map(part -> part.material().texture()).toList();
		// The first three images are decoded and registered under dynamic ids numbered by image
		// index.
		assertEquals(dynamic, textures.subList(0, 3));
		// The climbing path is not read from disk but becomes the id modelchanger:outside.png, the
		// namespaced string is used as given, and the missing texture gives the intentional
		// missing texture.
		assertEquals(List.of(Identifier.tryParse("modelchanger:outside.png"), Identifier.tryParse("minecraft:textures/block/stone.png"), TextureManager.INTENTIONAL_MISSING_TEXTURE), textures.subList(3, 6));
		// The plain load forces their 0x80 alpha to 0xFF.
		assertEquals(List.of(0xFF112233, 0xFF445566, 0xFF778899), dynamic.stream().map(GltfModelLoaderTest::pixel).toList());
		model.close();
		// Closing the model unregisters every texture it registered.
		dynamic.forEach(id -> assertNull(Minecraft.getInstance().getTextureManager().getTexture(id)));

		// Loading again with both flags false registers the same ids and keeps the 0x80 alpha.
		loader.load(ID, data, models, false, false);
		assertEquals(List.of(0x80112233, 0x80445566, 0x80778899), dynamic.stream().map(GltfModelLoaderTest::pixel).toList());
	}

	@Test
	void samplersKeepTheirInterpolationAndWholeOutputs() throws IOException {
		Glb glb = Glb.triangle();
		// Accessor 1 holds times 0 and 2, accessor 2 times 0 and 1; then translations 0 to 4,
		// rotations from identity to a half-turn about z, and cubic scale keys.
		glb.floats("SCALAR", 0, 2);
		glb.floats("SCALAR", 0, 1);
		glb.floats("VEC3", 0, 0, 0, 4, 0, 0);
		glb.floats("VEC4", 0, 0, 0, 1, 0, 0, 1, 0);
		// In-tangent, value and out-tangent per key.
		glb.floats("VEC3", 9, 9, 9, 1, 1, 1, 9, 9, 9, 9, 9, 9, 3, 3, 3, 9, 9, 9);
		// Translation is linear over 2 s, rotation STEPs at 2 s, scale is a cubic spline over 1 s,
		// and a weights channel reuses the step sampler.
		glb.set("scenes", "[{nodes: [0]}]").set("nodes", "[{mesh: 0}]").set("animations", "[{name: idle, "
			+ "samplers: [{input: 1, output: 3}, {input: 1, output: 4, interpolation: STEP}, {input: 2, output: 5, interpolation: CUBICSPLINE}], "
			+ "channels: [{sampler: 0, target: {node: 0, path: translation}}, {sampler: 1, target: {node: 0, path: rotation}}, "
			+ "{sampler: 2, target: {node: 0, path: scale}}, {sampler: 1, target: {node: 0, path: weights}}]}]");
		// 1.5 s into the clip, which lasts as long as its longest channel (2 s).
		ModelPose pose = loader.load(ID, glb.build()).pose(idle(30));
		// At 1.5 s, x is three quarters of 4, the step still holds identity, and scale, past its
		// last key, stays at that key's value 3 rather than a tangent 9.
		assertMatrix(new Matrix4f().translation(3, 0, 0).scale(3), pose.nodeMatrices()[0]);
	}

	private void assertRefused(String message, byte[] data) {
		// The exact message must match, so any change of wording in the loader breaks these cases.
		assertEquals(message, assertThrows(IOException.class, () -> loader.load(ID, data)).getMessage());
	}

	private List<List<Integer>> bindings(byte[] data) throws IOException {
		// Each part's node and skin index, in part order.
		return loader.load(ID, data).parts().stream().map(part -> List.of(part.nodeIndex(), part.skinIndex())).toList();
	}

	private static String mesh(String... primitives) {
		// Every primitive reads POSITION from accessor 0 plus the given extra fields, all inside
		// one mesh.
		return "[{primitives: " + list(primitives.length, i -> "{attributes: {POSITION: 0}, " + primitives[i] + "}") + "}]";
	}

	private static String list(int count, IntFunction<String> item) {
		// Joins count items into a bracketed, comma-separated array text.
		return IntStream.range(0, count).mapToObj(item).collect(Collectors.joining(", ", "[", "]"));
	}

	private static double[] xs(MeshPart part) {
		// Positions are packed x, y, z per vertex, so the x of vertex i is at i * 3.
		return IntStream.range(0, part.vertexCount()).mapToDouble(i -> part.positions()[i * 3]).toArray();
	}

	private static List<Material> materials(ExternalModel model) {
		return model.parts().stream().map(MeshPart::material).toList();
	}

	private static Identifier dynamic(Object image) {
		// The id the loader registers a texture under for model ID; image is an image index or
		// "white".
		return Identifier.fromNamespaceAndPath("modelchanger", "dynamic/test/model.glb/" + image);
	}

	private static int pixel(Identifier texture) {
		// Reads the registered texture's top-left pixel as ARGB.
		return Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels().getPixel(0, 0);
	}

	private static byte[] png(int argb) throws IOException {
		// A 1x1 image of one ARGB colour, so each texture's alpha handling can be read back.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static AnimationContext idle(float ticks) {
		// The given tick count with every flag false except the last.
		return new AnimationContext(ticks, 0, false, false, false, false, false, false, false, false, true);
	}

	private static void assertMatrix(Matrix4f expected, Matrix4f actual) {
		// Compares all 16 entries within 1e-5.
		assertArrayEquals(expected.get(new float[16]), actual.get(new float[16]), 1e-5F);
	}
}

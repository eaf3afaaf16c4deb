package me.valvotra.modelchanger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Builds binary glTF files: JSON set by key (lenient syntax), binary data added as accessors. */
public final class Glb {
	public static final int JSON = 0x4E4F534A;
	public static final int BIN = 0x004E4942;

	private final JsonObject root = new JsonObject();
	private final ByteArrayOutputStream bin = new ByteArrayOutputStream();

	/** A one-triangle mesh, (0,0,0) (1,0,0) (0,1,0), with no material and no scene. */
	public static Glb triangle() {
		Glb glb = new Glb();
		int position = glb.floats("VEC3", 0, 0, 0, 1, 0, 0, 0, 1, 0);
		return glb.set("meshes", "[{primitives: [{attributes: {POSITION: " + position + "}}]}]");
	}

	public Glb set(String key, String json) {
		root.add(key, JsonParser.parseString(json));
		return this;
	}

	/** Adds the floats as one accessor of that type and returns its index. */
	public int floats(String type, float... values) {
		ByteBuffer data = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float value : values) {
			data.putFloat(value);
		}
		int components = switch (type) {
			case "SCALAR" -> 1;
			case "VEC2" -> 2;
			case "VEC3" -> 3;
			case "MAT4" -> 16;
			default -> 4;
		};
		return accessor(type, 5126, values.length / components, data.array());
	}

	/** Adds unsigned bytes (component type 5121) as one accessor and returns its index. */
	public int bytes(String type, int count, int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return accessor(type, 5121, count, data);
	}

	/** Adds the data as a buffer view and returns its index. */
	public int view(byte[] data) {
		JsonObject view = new JsonObject();
		view.addProperty("buffer", 0);
		view.addProperty("byteOffset", bin.size());
		view.addProperty("byteLength", data.length);
		bin.writeBytes(data);
		while (bin.size() % 4 != 0) {
			bin.write(0);
		}
		return add("bufferViews", view);
	}

	public byte[] build() {
		return file(2, chunk(JSON, root.toString().getBytes(StandardCharsets.UTF_8)), chunk(BIN, bin.toByteArray()));
	}

	public static byte[] chunk(int type, byte[] data) {
		return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).putInt(type).put(data).array();
	}

	/** The 12-byte GLB header with that version, followed by the chunks. */
	public static byte[] file(int version, byte[]... chunks) {
		int length = 12;
		for (byte[] chunk : chunks) {
			length += chunk.length;
		}
		ByteBuffer file = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46546C67).putInt(version).putInt(length);
		for (byte[] chunk : chunks) {
			file.put(chunk);
		}
		return file.array();
	}

	private int accessor(String type, int componentType, int count, byte[] data) {
		JsonObject accessor = new JsonObject();
		accessor.addProperty("bufferView", view(data));
		accessor.addProperty("componentType", componentType);
		accessor.addProperty("count", count);
		accessor.addProperty("type", type);
		return add("accessors", accessor);
	}

	private int add(String key, JsonObject value) {
		if (!root.has(key)) {
			root.add(key, new JsonArray());
		}
		JsonArray array = root.getAsJsonArray(key);
		array.add(value);
		return array.size() - 1;
	}
}

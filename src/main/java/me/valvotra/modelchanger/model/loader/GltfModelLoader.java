/*
 * Parses a binary glTF (GLB) byte array into an ExternalModel made of triangle mesh parts, a node
 * hierarchy, skins, keyframe animations and the texture identifiers collected along the way.
 * readChunks splits the container into its JSON and binary chunks, then materials, nodes, skins
 * and animations are each built from the parsed JSON. Every binary read goes through
 * AccessorReader, which resolves an accessor index into a bounds-checked view over the one
 * little-endian binary buffer. Meshes are gathered by walking the default scene from its root
 * nodes; if that yields nothing, every mesh is loaded without a node. Each primitive is flattened
 * into a non-indexed triangle list, so later steps such as flat normal generation can assume three
 * consecutive vertices per triangle.
 */
package me.valvotra.modelchanger.model.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.valvotra.modelchanger.model.AnimationChannel;
import me.valvotra.modelchanger.model.ExternalModel;
import me.valvotra.modelchanger.model.Material;
import me.valvotra.modelchanger.model.MeshPart;
import me.valvotra.modelchanger.model.ModelAnimation;
import me.valvotra.modelchanger.model.ModelNode;
import me.valvotra.modelchanger.model.ModelSkin;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GltfModelLoader {
    /**
     * Header magic and chunk-type tags, compared against little-endian ints read from the buffer.
     */
    private static final int GLB_MAGIC = 0x46546C67;
    private static final int JSON_CHUNK = 0x4E4F534A;
    private static final int BIN_CHUNK = 0x004E4942;

    /**
     * Convenience overload with no base directory; it forces material alpha off and double-sided
     * rendering on.
     */
    public ExternalModel load(Identifier modelId, byte[] data) throws IOException {
        return load(modelId, data, null, true, true);
    }

    /**
     * Same defaults as the two-argument overload, but passes a base directory on to the texture
     * loader.
     */
    public ExternalModel load(Identifier modelId, byte[] data, Path baseDirectory) throws IOException {
        return load(modelId, data, baseDirectory, true, true);
    }

    /**
     * Load order matters: materials must exist before any primitive is loaded, because
     * loadPrimitive looks them up by index. Nodes, skins and animations are built independently of
     * the scene walk.
     */
    public ExternalModel load(Identifier modelId, byte[] data, Path baseDirectory, boolean ignoreMaterialAlpha, boolean forceDoubleSided) throws IOException {
        GlbChunks chunks = readChunks(data);
        // The JSON chunk may end in padding spaces, so it is trimmed before parsing.
        JsonObject root = JsonParser.parseString(new String(chunks.json(), StandardCharsets.UTF_8).trim()).getAsJsonObject();
        // The texture loader gets the raw binary chunk and the base directory; the textures list
        // passed to it is later handed to ExternalModel.
        GltfTextureLoader textureLoader = new GltfTextureLoader(modelId, root, chunks.bin(), baseDirectory, ignoreMaterialAlpha);
        List<Identifier> textures = new ArrayList<>();
        List<Material> materials = loadMaterials(root, textureLoader, textures, ignoreMaterialAlpha, forceDoubleSided);
        List<MeshPart> parts = new ArrayList<>();
        // When the file has no binary chunk, bin stays null and any AccessorReader built on it
        // throws, so only a file that needs no accessor data could load.
        ByteBuffer bin = chunks.bin() == null ? null : ByteBuffer.wrap(chunks.bin()).order(ByteOrder.LITTLE_ENDIAN);
        List<ModelNode> nodes = loadNodes(root);
        List<ModelSkin> skins = loadSkins(root, bin);
        List<ModelAnimation> animations = loadAnimations(root, bin);

        JsonArray scenes = root.getAsJsonArray("scenes");
        JsonArray nodesJson = root.getAsJsonArray("nodes");
        // The scene walk runs only when both scenes and nodes exist; a missing "scene" key falls
        // back to scene 0.
        if (scenes != null && nodesJson != null && !scenes.isEmpty()) {
            int sceneIndex = getInt(root, "scene", 0);
            JsonObject scene = scenes.get(sceneIndex).getAsJsonObject();
            JsonArray roots = scene.getAsJsonArray("nodes");
            if (roots != null) {
                // One visited flag per node, shared across all root nodes, so a node reachable
                // from several roots or through a cycle adds its mesh only once.
                boolean[] visited = new boolean[nodesJson.size()];
                for (JsonElement element : roots) loadNode(root, bin, element.getAsInt(), materials, parts, visited);
            }
        }
        // Fallback for files whose scenes reference no meshes: each mesh is loaded with node and
        // skin index -1 and an identity matrix.
        if (parts.isEmpty()) loadAllMeshes(root, bin, materials, parts);
        if (parts.isEmpty()) throw new IOException("GLB does not contain renderable triangle meshes");
        return new ExternalModel(parts, nodes, skins, animations, textures);
    }

    /**
     * Reads the 12-byte header (magic, version, total length), then walks 8-byte chunk headers
     * followed by their payloads until fewer than 8 bytes remain.
     */
    private GlbChunks readChunks(byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The remaining-size check runs before getInt, so inputs shorter than the header fail with
        // an IOException instead of a buffer underflow.
        if (buffer.remaining() < 12 || buffer.getInt() != GLB_MAGIC) throw new IOException("File is not a GLB asset");
        int version = buffer.getInt();
        if (version != 2) throw new IOException("Unsupported GLB version: " + version);
        int length = buffer.getInt();
        if (length > bytes.length) throw new IOException("Invalid GLB length");

        byte[] json = null;
        byte[] bin = null;
        while (buffer.remaining() >= 8) {
            int chunkLength = buffer.getInt();
            int chunkType = buffer.getInt();
            // A negative or oversized chunk length is rejected before allocating, so a bad length
            // cannot request a huge array or read past the end.
            if (chunkLength < 0 || chunkLength > buffer.remaining()) throw new IOException("Invalid GLB chunk length");
            byte[] data = new byte[chunkLength];
            buffer.get(data);
            // Chunk types other than JSON and BIN are read and dropped; if a type repeats, the
            // later chunk replaces the earlier one.
            if (chunkType == JSON_CHUNK) json = data;
            else if (chunkType == BIN_CHUNK) bin = data;
        }
        if (json == null) throw new IOException("GLB JSON chunk is missing");
        return new GlbChunks(json, bin);
    }

    /**
     * Builds one Material per JSON material, in order, so a primitive's "material" index maps
     * directly into the returned list.
     */
    private List<Material> loadMaterials(JsonObject root, GltfTextureLoader textureLoader, List<Identifier> textures, boolean ignoreMaterialAlpha, boolean forceDoubleSided) throws IOException {
        JsonArray materialsJson = root.getAsJsonArray("materials");
        // With no materials, a single white, opaque, double-sided material is returned, so
        // material index 0 still resolves.
        if (materialsJson == null || materialsJson.isEmpty()) {
            return List.of(new Material(textureLoader.whiteTexture(textures), 0xFFFFFFFF, Material.AlphaMode.OPAQUE, true));
        }
        List<Material> materials = new ArrayList<>();
        for (JsonElement element : materialsJson) {
            JsonObject material = element.getAsJsonObject();
            JsonObject pbr = material.has("pbrMetallicRoughness") ? material.getAsJsonObject("pbrMetallicRoughness") : null;
            int color = readColor(pbr == null ? null : pbr.getAsJsonArray("baseColorFactor"));
            Identifier texture = pbr != null && pbr.has("baseColorTexture")
                    ? textureLoader.texture(pbr.getAsJsonObject("baseColorTexture"), textures)
                    : textureLoader.whiteTexture(textures);
            Material.AlphaMode alphaMode = ignoreMaterialAlpha ? Material.AlphaMode.OPAQUE : readAlphaMode(material);
            // Forcing the alpha byte to 0xFF keeps a translucent base color from showing through
            // when alpha is ignored, e.g. 0x80FF0000 becomes 0xFFFF0000.
            if (ignoreMaterialAlpha) color = 0xFF000000 | (color & 0x00FFFFFF);
            // forceDoubleSided overrides the file, so a material's doubleSided flag only counts
            // when forcing is off.
            materials.add(new Material(texture, color, alphaMode, forceDoubleSided || getBoolean(material, "doubleSided", false)));
        }
        return materials;
    }

    /**
     * Unknown or missing alphaMode values map to OPAQUE.
     */
    private Material.AlphaMode readAlphaMode(JsonObject material) {
        if (!material.has("alphaMode")) return Material.AlphaMode.OPAQUE;
        return switch (material.get("alphaMode").getAsString()) {
            case "MASK" -> Material.AlphaMode.MASK;
            case "BLEND" -> Material.AlphaMode.BLEND;
            default -> Material.AlphaMode.OPAQUE;
        };
    }

    /**
     * Derives each node's parent by inverting the children lists, because glTF nodes store only
     * children.
     */
    private List<ModelNode> loadNodes(JsonObject root) {
        JsonArray nodesJson = root.getAsJsonArray("nodes");
        if (nodesJson == null || nodesJson.isEmpty()) return List.of();
        // Nodes never listed as a child keep parent -1, which marks them as roots.
        int[] parent = new int[nodesJson.size()];
        Arrays.fill(parent, -1);
        for (int i = 0; i < nodesJson.size(); i++) {
            JsonArray children = nodesJson.get(i).getAsJsonObject().getAsJsonArray("children");
            if (children == null) continue;
            for (JsonElement child : children) {
                int childIndex = child.getAsInt();
                // Out-of-range child indices are ignored here; if a node is listed as a child
                // twice, the later parent wins.
                if (childIndex >= 0 && childIndex < parent.length) parent[childIndex] = i;
            }
        }
        List<ModelNode> nodes = new ArrayList<>();
        for (int i = 0; i < nodesJson.size(); i++) {
            JsonObject node = nodesJson.get(i).getAsJsonObject();
            JsonArray children = node.getAsJsonArray("children");
            int[] childArray = new int[children == null ? 0 : children.size()];
            for (int c = 0; c < childArray.length; c++) childArray[c] = children.get(c).getAsInt();
            // Each ModelNode carries the optional matrix (null when absent) together with
            // translation, rotation and scale, each defaulted when missing.
            nodes.add(new ModelNode(parent[i], childArray, readNodeMatrix(node), readTranslation(node), readRotation(node), readScale(node)));
        }
        return nodes;
    }

    /**
     * One ModelSkin per skin, pairing each joint node index with its inverse bind matrix at the
     * same position.
     */
    private List<ModelSkin> loadSkins(JsonObject root, ByteBuffer binary) throws IOException {
        JsonArray skinsJson = root.getAsJsonArray("skins");
        if (skinsJson == null || skinsJson.isEmpty()) return List.of();
        List<ModelSkin> skins = new ArrayList<>();
        for (JsonElement element : skinsJson) {
            JsonObject skin = element.getAsJsonObject();
            JsonArray joints = skin.getAsJsonArray("joints");
            int[] jointIndices = new int[joints == null ? 0 : joints.size()];
            for (int i = 0; i < jointIndices.length; i++) jointIndices[i] = joints.get(i).getAsInt();
            Matrix4f[] inverseBind = new Matrix4f[jointIndices.length];
            // Every joint starts with an identity matrix, so missing or short inverse-bind data
            // leaves the remaining joints at identity.
            for (int i = 0; i < inverseBind.length; i++) inverseBind[i] = new Matrix4f();
            if (skin.has("inverseBindMatrices") && jointIndices.length > 0) {
                AccessorReader reader = new AccessorReader(root, binary, skin.get("inverseBindMatrices").getAsInt());
                // Reads no more matrices than there are joints or accessor elements, e.g. 5 joints
                // with a 3-element accessor fills the first 3 and leaves 2 as identity.
                for (int i = 0; i < Math.min(jointIndices.length, reader.count()); i++) {
                    float[] values = new float[16];
                    for (int j = 0; j < 16; j++) values[j] = reader.readFloat(i, j);
                    // The accessor's 16 floats are column-major, matching JOML's set(float[])
                    // order.
                    inverseBind[i] = new Matrix4f().set(values);
                }
            }
            skins.add(new ModelSkin(jointIndices, inverseBind));
        }
        return skins;
    }

    /**
     * Builds animations channel by channel; unsupported or broken channels are skipped instead of
     * failing the load.
     */
    private List<ModelAnimation> loadAnimations(JsonObject root, ByteBuffer binary) throws IOException {
        JsonArray animationsJson = root.getAsJsonArray("animations");
        if (animationsJson == null || animationsJson.isEmpty()) return List.of();
        List<ModelAnimation> animations = new ArrayList<>();
        for (JsonElement element : animationsJson) {
            JsonObject animation = element.getAsJsonObject();
            JsonArray samplersJson = animation.getAsJsonArray("samplers");
            JsonArray channelsJson = animation.getAsJsonArray("channels");
            if (samplersJson == null || channelsJson == null) continue;
            List<AnimationChannel> channels = new ArrayList<>();
            float duration = 0.0F;
            for (JsonElement channelElement : channelsJson) {
                JsonObject channel = channelElement.getAsJsonObject();
                JsonObject target = channel.getAsJsonObject("target");
                // Channels without a target node or path are skipped, as are paths that
                // readAnimationPath does not map.
                if (target == null || !target.has("node") || !target.has("path")) continue;
                AnimationChannel.Path path = readAnimationPath(target.get("path").getAsString());
                if (path == null) continue;
                int samplerIndex = channel.get("sampler").getAsInt();
                // A sampler index outside the samplers array drops only this channel.
                if (samplerIndex < 0 || samplerIndex >= samplersJson.size()) continue;
                JsonObject sampler = samplersJson.get(samplerIndex).getAsJsonObject();
                AccessorReader inputReader = new AccessorReader(root, binary, sampler.get("input").getAsInt());
                AccessorReader outputReader = new AccessorReader(root, binary, sampler.get("output").getAsInt());
                float[] input = readScalarValues(inputReader);
                float[] output = readAccessorValues(outputReader);
                // Duration is the largest final keyframe time over all kept channels, e.g.
                // channels ending at 1.2 and 2.5 give 2.5.
                if (input.length > 0) duration = Math.max(duration, input[input.length - 1]);
                String interpolation = sampler.has("interpolation") ? sampler.get("interpolation").getAsString() : "LINEAR";
                channels.add(new AnimationChannel(target.get("node").getAsInt(), path, interpolation, input, output));
            }
            if (!channels.isEmpty()) {
                // Unnamed animations are numbered by how many animations were kept so far, so if
                // the first animation is dropped, the next unnamed one is animation_0.
                String name = animation.has("name") ? animation.get("name").getAsString() : "animation_" + animations.size();
                animations.add(new ModelAnimation(name, duration, channels));
            }
        }
        return animations;
    }

    /**
     * Only translation, rotation and scale are supported; any other path returns null and its
     * channel is skipped.
     */
    private AnimationChannel.Path readAnimationPath(String path) {
        return switch (path) {
            case "translation" -> AnimationChannel.Path.TRANSLATION;
            case "rotation" -> AnimationChannel.Path.ROTATION;
            case "scale" -> AnimationChannel.Path.SCALE;
            default -> null;
        };
    }

    /**
     * Reads the first component of each element, as used for keyframe time inputs.
     */
    private float[] readScalarValues(AccessorReader reader) throws IOException {
        float[] values = new float[reader.count()];
        for (int i = 0; i < values.length; i++) values[i] = reader.readFloat(i, 0);
        return values;
    }

    /**
     * Flattens all components element by element, e.g. 3 rotation keyframes of VEC4 give 12
     * floats, with keyframe i starting at i * 4.
     */
    private float[] readAccessorValues(AccessorReader reader) throws IOException {
        float[] values = new float[reader.count() * reader.components()];
        for (int i = 0; i < reader.count(); i++) {
            for (int component = 0; component < reader.components(); component++) {
                values[i * reader.components() + component] = reader.readFloat(i, component);
            }
        }
        return values;
    }

    /**
     * Loads every mesh in array order with no node, no skin and an identity matrix.
     */
    private void loadAllMeshes(JsonObject root, ByteBuffer bin, List<Material> materials, List<MeshPart> parts) throws IOException {
        JsonArray meshes = root.getAsJsonArray("meshes");
        if (meshes == null) return;
        for (int i = 0; i < meshes.size(); i++) loadMesh(root, bin, i, -1, -1, new Matrix4f(), materials, parts);
    }

    /**
     * Depth-first walk: a node's own mesh is added before its children's meshes, which sets the
     * order of parts.
     */
    private void loadNode(JsonObject root, ByteBuffer bin, int nodeIndex, List<Material> materials, List<MeshPart> parts, boolean[] visited) throws IOException {
        JsonArray nodes = root.getAsJsonArray("nodes");
        if (nodes == null || nodeIndex < 0 || nodeIndex >= nodes.size()) return;
        // Marking before recursing stops cycles in the children lists from recursing forever.
        if (visited[nodeIndex]) return;
        visited[nodeIndex] = true;
        JsonObject node = nodes.get(nodeIndex).getAsJsonObject();
        // The mesh keeps its node and skin indices with an identity matrix, so node transforms are
        // left to whatever consumes the node list.
        if (node.has("mesh")) loadMesh(root, bin, node.get("mesh").getAsInt(), nodeIndex, getInt(node, "skin", -1), new Matrix4f(), materials, parts);
        JsonArray children = node.getAsJsonArray("children");
        if (children != null) for (JsonElement child : children) loadNode(root, bin, child.getAsInt(), materials, parts, visited);
    }

    /**
     * Turns each supported primitive of one mesh into a MeshPart; invalid mesh indices or missing
     * primitives add nothing.
     */
    private void loadMesh(JsonObject root, ByteBuffer bin, int meshIndex, int nodeIndex, int skinIndex, Matrix4f worldMatrix, List<Material> materials, List<MeshPart> parts) throws IOException {
        JsonArray meshes = root.getAsJsonArray("meshes");
        if (meshes == null || meshIndex < 0 || meshIndex >= meshes.size()) return;
        JsonObject mesh = meshes.get(meshIndex).getAsJsonObject();
        JsonArray primitives = mesh.getAsJsonArray("primitives");
        if (primitives == null) return;
        for (JsonElement primitiveElement : primitives) {
            JsonObject primitive = primitiveElement.getAsJsonObject();
            int mode = getInt(primitive, "mode", 4);
            // Only modes 4 to 6 (triangle list, strip and fan) are kept; a missing mode defaults
            // to 4, and any other mode is skipped.
            if (mode < 4 || mode > 6) continue;
            MeshPart part = loadPrimitive(root, bin, primitive, mode, nodeIndex, skinIndex, worldMatrix, materials);
            // Primitives with fewer than 3 vertices or indices produce an empty part and are not
            // added.
            if (part.vertexCount() > 0) parts.add(part);
        }
    }

    /**
     * Expands a primitive into per-corner arrays: each triangle corner gets its own copy of the
     * attributes, so vertexCount equals the number of triangle corners, not the number of accessor
     * elements.
     */
    private MeshPart loadPrimitive(JsonObject root, ByteBuffer bin, JsonObject primitive, int mode, int nodeIndex, int skinIndex, Matrix4f worldMatrix, List<Material> materials) throws IOException {
        JsonObject attributes = primitive.getAsJsonObject("attributes");
        if (attributes == null || !attributes.has("POSITION")) throw new IOException("GLB mesh primitive is missing POSITION attribute");
        AccessorReader position = new AccessorReader(root, bin, attributes.get("POSITION").getAsInt());
        AccessorReader normal = attributes.has("NORMAL") ? new AccessorReader(root, bin, attributes.get("NORMAL").getAsInt()) : null;
        AccessorReader uv = attributes.has("TEXCOORD_0") ? new AccessorReader(root, bin, attributes.get("TEXCOORD_0").getAsInt()) : null;
        AccessorReader joints = attributes.has("JOINTS_0") ? new AccessorReader(root, bin, attributes.get("JOINTS_0").getAsInt()) : null;
        AccessorReader weights = attributes.has("WEIGHTS_0") ? new AccessorReader(root, bin, attributes.get("WEIGHTS_0").getAsInt()) : null;
        AccessorReader indices = primitive.has("indices") ? new AccessorReader(root, bin, primitive.get("indices").getAsInt()) : null;
        // Without an index accessor, vertices are taken in order 0, 1, 2, and so on.
        int[] source = readTriangleSources(indices, position.count(), mode);
        int vertexCount = source.length;

        float[] positions = new float[vertexCount * 3];
        float[] normals = new float[vertexCount * 3];
        float[] uvs = new float[vertexCount * 2];
        // Joint and weight arrays stay empty when the attribute is absent; they are filled only
        // when both JOINTS_0 and WEIGHTS_0 exist.
        int[] skinJoints = joints == null ? new int[0] : new int[vertexCount * 4];
        float[] skinWeights = weights == null ? new float[0] : new float[vertexCount * 4];
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int src = source[vertex];
            // Checked against the POSITION count, so an index beyond the vertex data fails the
            // whole load instead of reading another vertex.
            if (src < 0 || src >= position.count()) throw new IOException("GLB primitive index out of bounds: " + src);
            int p = vertex * 3;
            int t = vertex * 2;
            positions[p] = position.readFloat(src, 0);
            positions[p + 1] = position.readFloat(src, 1);
            positions[p + 2] = position.readFloat(src, 2);
            if (normal != null) {
                Vector3f n = new Vector3f(normal.readFloat(src, 0), normal.readFloat(src, 1), normal.readFloat(src, 2));
                normalize(n);
                normals[p] = n.x;
                normals[p + 1] = n.y;
                normals[p + 2] = n.z;
            }
            if (uv != null) {
                uvs[t] = uv.readFloat(src, 0);
                uvs[t + 1] = uv.readFloat(src, 1);
            }
            if (joints != null && weights != null) {
                int skinBase = vertex * 4;
                float weightSum = 0.0F;
                for (int component = 0; component < 4; component++) {
                    skinJoints[skinBase + component] = joints.readInt(src, component);
                    skinWeights[skinBase + component] = weights.readFloat(src, component);
                    weightSum += skinWeights[skinBase + component];
                }
                // Renormalize weights that do not add up to one
                if (weightSum > 0.0F && Math.abs(weightSum - 1.0F) > 0.0001F) {
                    for (int component = 0; component < 4; component++) skinWeights[skinBase + component] /= weightSum;
                }
            }
        }
        // Works only because positions are already in de-indexed triangle order; otherwise normals
        // stay at zero.
        if (normal == null) calculateNormals(positions, normals);
        int materialIndex = getInt(primitive, "material", -1);
        // A missing or out-of-range material index falls back to Material.DEFAULT.
        Material material = materialIndex >= 0 && materialIndex < materials.size() ? materials.get(materialIndex) : Material.DEFAULT;
        // The world matrix is copied so that parts never share one Matrix4f instance.
        return new MeshPart(positions, normals, uvs, skinJoints, skinWeights, nodeIndex, skinIndex, new Matrix4f(worldMatrix), material);
    }

    /**
     * Returns vertex indices as a flat triangle list, three per triangle, whichever of the three
     * modes the primitive uses.
     */
    private int[] readTriangleSources(AccessorReader indices, int vertexCount, int mode) throws IOException {
        int count = indices == null ? vertexCount : indices.count();
        // Fewer than 3 indices cannot form a triangle, so an empty array is returned and the
        // caller drops the part.
        if (count < 3) return new int[0];
        int[] raw = new int[count];
        for (int i = 0; i < count; i++) raw[i] = indices == null ? i : indices.readIndex(i);
        return switch (mode) {
            case 4 -> {
                // A triangle list must hold whole triangles, e.g. 7 indices throw.
                if (count % 3 != 0) throw new IOException("GLB triangle primitive has invalid vertex count: " + count);
                yield raw;
            }
            case 5 -> {
                // A strip of n indices yields n - 2 triangles, e.g. indices 0,1,2,3 give (0,1,2)
                // and (2,1,3).
                int[] triangles = new int[(count - 2) * 3];
                for (int i = 0; i < count - 2; i++) {
                    int base = i * 3;
                    // Odd strip triangles swap their first two vertices to keep the winding consistent
                    if ((i & 1) == 0) {
                        triangles[base] = raw[i];
                        triangles[base + 1] = raw[i + 1];
                    } else {
                        triangles[base] = raw[i + 1];
                        triangles[base + 1] = raw[i];
                    }
                    triangles[base + 2] = raw[i + 2];
                }
                yield triangles;
            }
            case 6 -> {
                // Every fan triangle shares the first index, e.g. indices 0,1,2,3 give (0,1,2) and
                // (0,2,3).
                int[] triangles = new int[(count - 2) * 3];
                for (int i = 0; i < count - 2; i++) {
                    int base = i * 3;
                    triangles[base] = raw[0];
                    triangles[base + 1] = raw[i + 1];
                    triangles[base + 2] = raw[i + 2];
                }
                yield triangles;
            }
            default -> throw new IOException("Unsupported GLB primitive mode: " + mode);
        };
    }

    /**
     * Returns null rather than identity when the node has no matrix, so callers can tell an
     * explicit matrix from TRS values.
     */
    private Matrix4f readNodeMatrix(JsonObject node) {
        if (!node.has("matrix")) return null;
        JsonArray matrix = node.getAsJsonArray("matrix");
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) values[i] = matrix.get(i).getAsFloat();
        // The 16 values are column-major, the order JOML's set(float[]) expects.
        return new Matrix4f().set(values);
    }

    private Vector3f readTranslation(JsonObject node) {
        JsonArray array = node.getAsJsonArray("translation");
        return array == null ? new Vector3f() : new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private Quaternionf readRotation(JsonObject node) {
        JsonArray array = node.getAsJsonArray("rotation");
        // Components are read as x, y, z, w and normalized; a missing rotation is the identity
        // quaternion.
        return array == null ? new Quaternionf() : new Quaternionf(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()).normalize();
    }

    private Vector3f readScale(JsonObject node) {
        JsonArray array = node.getAsJsonArray("scale");
        return array == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * Computes one flat normal per triangle from the cross product (b - a) x (c - a) and writes it
     * to all three corners.
     */
    private static void calculateNormals(float[] positions, float[] normals) {
        // i counts vertices and steps by three, one triangle per pass; a is the float offset of
        // the triangle's first corner.
        for (int i = 0; i < positions.length / 3; i += 3) {
            int a = i * 3;
            int b = a + 3;
            int c = a + 6;
            Vector3f pa = new Vector3f(positions[a], positions[a + 1], positions[a + 2]);
            Vector3f pb = new Vector3f(positions[b], positions[b + 1], positions[b + 2]);
            Vector3f pc = new Vector3f(positions[c], positions[c + 1], positions[c + 2]);
            Vector3f normal = pb.sub(pa, new Vector3f()).cross(pc.sub(pa, new Vector3f()));
            normalize(normal);
            for (int vertex = a; vertex <= c; vertex += 3) {
                normals[vertex] = normal.x;
                normals[vertex + 1] = normal.y;
                normals[vertex + 2] = normal.z;
            }
        }
    }

    /**
     * Near-zero vectors, such as normals of degenerate triangles, become straight up (0, 1, 0)
     * instead of dividing by almost zero.
     */
    private static void normalize(Vector3f vector) {
        if (vector.lengthSquared() <= 0.00000001F) vector.set(0.0F, 1.0F, 0.0F);
        else vector.normalize();
    }

    /**
     * Packs an RGBA factor into ARGB, with each missing component defaulting to 1. Example: [1,
     * 0.5, 0, 1] gives 0xFFFF8000.
     */
    private static int readColor(JsonArray array) {
        float r = array != null && array.size() >= 1 ? array.get(0).getAsFloat() : 1.0F;
        float g = array != null && array.size() >= 2 ? array.get(1).getAsFloat() : 1.0F;
        float b = array != null && array.size() >= 3 ? array.get(2).getAsFloat() : 1.0F;
        float a = array != null && array.size() >= 4 ? array.get(3).getAsFloat() : 1.0F;
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    /**
     * Scales 0..1 to 0..255, rounding and clamping, e.g. 0.5 gives 128 and 1.2 gives 255.
     */
    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    /**
     * Returns the fallback only when the key is absent; a present key holding something other than
     * a number makes getAsInt throw.
     */
    private static int getInt(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    /**
     * Raw chunk payloads; bin is null when the file has no binary chunk.
     */
    private record GlbChunks(byte[] json, byte[] bin) {
    }

    /**
     * Bounds-checked random access to one accessor's elements inside the binary buffer, addressed
     * by element index and component.
     */
    private static final class AccessorReader {
        private final ByteBuffer buffer;
        private final int count;
        private final int componentType;
        private final int components;
        private final int base;
        private final int stride;
        private final boolean normalized;

        /**
         * Validates the accessor and buffer view and checks that the last element ends inside the
         * buffer, so later reads need only the index check in offset.
         */
        private AccessorReader(JsonObject root, ByteBuffer buffer, int accessorIndex) throws IOException {
            JsonArray accessors = root.getAsJsonArray("accessors");
            if (buffer == null || accessors == null || accessorIndex < 0 || accessorIndex >= accessors.size()) {
                throw new IOException("Invalid GLB accessor: " + accessorIndex);
            }
            JsonObject accessor = accessors.get(accessorIndex).getAsJsonObject();
            // Accessors without a bufferView are rejected instead of being read as zeros.
            if (!accessor.has("bufferView")) throw new IOException("Sparse or empty GLB accessors are not supported");
            JsonArray views = root.getAsJsonArray("bufferViews");
            int viewIndex = accessor.get("bufferView").getAsInt();
            if (views == null || viewIndex < 0 || viewIndex >= views.size()) throw new IOException("Invalid GLB bufferView: " + viewIndex);
            JsonObject view = views.get(viewIndex).getAsJsonObject();
            this.buffer = buffer;
            this.count = accessor.get("count").getAsInt();
            this.componentType = accessor.get("componentType").getAsInt();
            this.components = componentCount(accessor.get("type").getAsString());
            this.normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
            // The element start adds the view offset and the accessor offset, both defaulting to
            // 0.
            this.base = getInt(view, "byteOffset", 0) + getInt(accessor, "byteOffset", 0);
            // Without byteStride, elements are tightly packed, e.g. a VEC3 of 4-byte floats has
            // stride 12.
            this.stride = getInt(view, "byteStride", componentSize(componentType) * components);
            int elementSize = componentSize(componentType) * components;
            if (count < 0 || base < 0 || stride < 0) throw new IOException("Invalid GLB accessor layout: " + accessorIndex);
            if (count > 0) {
                // End of the last element, computed in long. Example: base 0, count 3, stride 12,
                // element 12 gives 36, which must not exceed the buffer limit.
                long end = base + (long) (count - 1) * stride + elementSize;
                if (end > buffer.limit() || (long) count * elementSize > buffer.limit()) {
                    throw new IOException("GLB accessor exceeds buffer bounds: " + accessorIndex);
                }
            }
        }

        private int count() {
            return count;
        }

        private int components() {
            return components;
        }

        /**
         * Reads an unsigned 8-, 16- or 32-bit index; any other component type is rejected.
         */
        private int readIndex(int index) throws IOException {
            return switch (componentType) {
                case 5121 -> buffer.get(offset(index, 0)) & 0xFF;
                case 5123 -> buffer.getShort(offset(index, 0)) & 0xFFFF;
                case 5125 -> buffer.getInt(offset(index, 0));
                default -> throw new IOException("Unsupported GLB index component type: " + componentType);
            };
        }

        /**
         * Reads a raw integer component, sign-extended for the signed types and masked for the
         * unsigned ones, ignoring the normalized flag.
         */
        private int readInt(int index, int component) throws IOException {
            int offset = offset(index, component);
            return switch (componentType) {
                case 5120 -> buffer.get(offset);
                case 5121 -> buffer.get(offset) & 0xFF;
                case 5122 -> buffer.getShort(offset);
                case 5123 -> buffer.getShort(offset) & 0xFFFF;
                case 5125 -> buffer.getInt(offset);
                default -> throw new IOException("Unsupported GLB integer component type: " + componentType);
            };
        }

        /**
         * Floats are returned as stored; integer types are scaled into -1..1 or 0..1 only when the
         * accessor is normalized, otherwise they are returned as plain numbers.
         */
        private float readFloat(int index, int component) throws IOException {
            int offset = offset(index, component);
            return switch (componentType) {
                case 5126 -> buffer.getFloat(offset);
                case 5120 -> normalizeSigned(buffer.get(offset), 127.0F);
                case 5121 -> normalizeUnsigned(buffer.get(offset) & 0xFF, 255.0F);
                case 5122 -> normalizeSigned(buffer.getShort(offset), 32767.0F);
                case 5123 -> normalizeUnsigned(buffer.getShort(offset) & 0xFFFF, 65535.0F);
                case 5125 -> normalizeUnsigned(Integer.toUnsignedLong(buffer.getInt(offset)), 4294967295.0F);
                default -> throw new IOException("Unsupported GLB accessor component type: " + componentType);
            };
        }

        /**
         * Byte position of one component. Example: base 8, stride 12, 4-byte components, element
         * 2, component 1 gives 8 + 24 + 4 = 36.
         */
        private int offset(int index, int component) throws IOException {
            if (index < 0 || index >= count || component < 0 || component >= components) {
                throw new IOException("GLB accessor read is out of bounds");
            }
            return base + index * stride + component * componentSize(componentType);
        }

        /**
         * The lower clamp is needed because the most negative value divided by the maximum falls
         * below -1, e.g. -128 / 127.
         */
        private float normalizeSigned(float value, float divisor) {
            return normalized ? Math.max(value / divisor, -1.0F) : value;
        }

        /**
         * Takes a long so that 32-bit unsigned values above Integer.MAX_VALUE stay positive before
         * scaling.
         */
        private float normalizeUnsigned(long value, float divisor) {
            return normalized ? value / divisor : value;
        }

        /**
         * Byte size of one component: 1 for 8-bit types, 2 for 16-bit types, 4 for 32-bit int and
         * float.
         */
        private static int componentSize(int componentType) throws IOException {
            return switch (componentType) {
                case 5120, 5121 -> 1;
                case 5122, 5123 -> 2;
                case 5125, 5126 -> 4;
                default -> throw new IOException("Unsupported GLB component size: " + componentType);
            };
        }

        /**
         * Components per element; matrix types other than MAT4 are not supported and throw.
         */
        private static int componentCount(String type) throws IOException {
            return switch (type) {
                case "SCALAR" -> 1;
                case "VEC2" -> 2;
                case "VEC3" -> 3;
                case "VEC4" -> 4;
                case "MAT4" -> 16;
                default -> throw new IOException("Unsupported GLB accessor type: " + type);
            };
        }
    }
}

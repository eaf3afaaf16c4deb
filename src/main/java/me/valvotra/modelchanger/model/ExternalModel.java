/*
 * Holds an imported model's mesh parts along with an optional node hierarchy, skins and
 * animations, and turns them into poses for rendering. pose chooses an animation by matching clip
 * names against the current AnimationContext and samples it at the player's age. createPose then
 * resolves local node transforms into world node matrices and per-joint skin matrices. Bounds are
 * computed once, at construction, from the unanimated rest pose. close releases the dynamic
 * textures listed for the model.
 */
package me.valvotra.modelchanger.model;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Imported model data. Skeletal models carry their original nodes, skins and own textures. */
public final class ExternalModel implements AutoCloseable {
    private final List<MeshPart> parts;
    private final List<ModelNode> nodes;
    private final List<ModelSkin> skins;
    private final List<ModelAnimation> animations;
    /**
     * Texture identifiers that close releases through the game's texture manager.
     */
    private final List<Identifier> dynamicTextures;
    /**
     * Rest-pose extent, fixed after construction; animation never changes it.
     */
    private final ModelBounds bounds;

    /**
     * Static-mesh form: with no nodes, skins or animations, every pose is ModelPose.EMPTY.
     */
    public ExternalModel(List<MeshPart> parts, List<Identifier> dynamicTextures) {
        this(parts, List.of(), List.of(), List.of(), dynamicTextures);
    }

    public ExternalModel(List<MeshPart> parts, List<ModelNode> nodes, List<ModelSkin> skins, List<ModelAnimation> animations, List<Identifier> dynamicTextures) {
        // Immutable copies, so later changes to the caller's lists do not affect the model.
        // List.copyOf also rejects null elements.
        this.parts = List.copyOf(parts);
        this.nodes = List.copyOf(nodes);
        this.skins = List.copyOf(skins);
        this.animations = List.copyOf(animations);
        this.dynamicTextures = List.copyOf(dynamicTextures);
        // Must run after every list is assigned, because createPose reads nodes and skins and
        // calculateBounds reads parts. A null animation yields the rest pose.
        this.bounds = calculateBounds(createPose(null, 0.0F));
    }

    public List<MeshPart> parts() {
        return parts;
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public ModelBounds bounds() {
        return bounds;
    }

    public ModelPose pose(AnimationContext context) {
        ModelAnimation animation = selectAnimation(context);
        // Ticks are converted to seconds at 20 per second and wrapped into the clip length; for
        // example, 50 ticks is 2.5 s, which in a 2 s clip samples at 0.5 s. A non-positive
        // duration samples 0 so the modulo never divides by zero.
        float seconds = context.ageTicks() / 20.0F;
        float time = animation == null || animation.duration() <= 0.0F ? 0.0F : seconds % animation.duration();
        return createPose(animation, time);
    }

    private ModelPose createPose(ModelAnimation animation, float time) {
        // Without nodes there is nothing to animate or skin.
        if (nodes.isEmpty()) return ModelPose.EMPTY;
        Vector3f[] translations = new Vector3f[nodes.size()];
        Quaternionf[] rotations = new Quaternionf[nodes.size()];
        Vector3f[] scales = new Vector3f[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ModelNode node = nodes.get(i);
            // New vectors keep each node's rest values intact while the animation overwrites these
            // arrays.
            translations[i] = new Vector3f(node.translation());
            rotations[i] = new Quaternionf(node.rotation());
            scales[i] = new Vector3f(node.scale());
        }
        if (animation != null) animation.apply(time, translations, rotations, scales);

        Matrix4f[] nodeMatrices = new Matrix4f[nodes.size()];
        // Memo flags let computeNodeMatrix resolve parents on demand in any node order, computing
        // each node once.
        boolean[] computed = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            computeNodeMatrix(i, translations, rotations, scales, nodeMatrices, computed);
        }

        Matrix4f[][] skinMatrices = new Matrix4f[skins.size()][];
        for (int skinIndex = 0; skinIndex < skins.size(); skinIndex++) {
            ModelSkin skin = skins.get(skinIndex);
            Matrix4f[] joints = new Matrix4f[skin.joints().length];
            for (int joint = 0; joint < skin.joints().length; joint++) {
                int node = skin.joints()[joint];
                // Joint matrix = node world matrix × inverse bind matrix, which carries a
                // bind-pose vertex to the joint's current placement. Each joint entry must be a
                // valid node index.
                joints[joint] = new Matrix4f(nodeMatrices[node]).mul(skin.inverseBindMatrices()[joint]);
            }
            skinMatrices[skinIndex] = joints;
        }
        return new ModelPose(nodeMatrices, skinMatrices);
    }

    /** Picks the first matching animation: actions first, then movement, then idle. */
    private ModelAnimation selectAnimation(AnimationContext context) {
        // With animations disabled, or none imported, null is returned and the rest pose is used.
        if (!context.animationsAllowed() || animations.isEmpty()) return null;
        if (context.handSwinging()) {
            ModelAnimation animation = findAttackAnimation();
            if (animation != null) return animation;
        }
        if (context.usingItem()) {
            ModelAnimation animation = findUseAnimation();
            if (animation != null) return animation;
        }
        if (context.gliding()) {
            ModelAnimation animation = findGlideAnimation();
            if (animation != null) return animation;
        }
        if (context.swimming()) {
            ModelAnimation animation = findSwimAnimation();
            if (animation != null) return animation;
        }
        if (context.jumping()) {
            ModelAnimation animation = findJumpAnimation();
            if (animation != null) return animation;
        }
        if (context.falling()) {
            ModelAnimation animation = findFallAnimation();
            if (animation != null) return animation;
        }
        // Moving while crouched tries a crouch-walk clip first, then a plain crouch clip, then a
        // walk or run clip.
        if (context.crouching() && context.moving()) {
            ModelAnimation animation = findCrouchWalkAnimation();
            if (animation != null) return animation;
            animation = findCrouchAnimation();
            if (animation != null) return animation;
            animation = findMovementAnimation(false);
            if (animation != null) return animation;
        }
        if (context.crouching()) {
            ModelAnimation animation = findCrouchAnimation();
            if (animation != null) return animation;
        }
        // Sprinting prefers a run clip and falls back to a walk clip.
        if (context.sprinting()) {
            ModelAnimation animation = findMovementAnimation(true);
            if (animation != null) return animation;
        }
        if (context.moving()) {
            ModelAnimation animation = findMovementAnimation(false);
            if (animation != null) return animation;
        }
        // Idle is the last resort. It may be null, which leaves the model in its rest pose.
        return findIdleAnimation();
    }

    private ModelAnimation findAttackAnimation() {
        return findAnimation("swing", "attack", "punch", "hit", "slash", "melee");
    }

    private ModelAnimation findUseAnimation() {
        return findAnimation("use", "using", "item", "hold", "holding");
    }

    private ModelAnimation findGlideAnimation() {
        return findAnimation("glide", "gliding", "elytra", "fly", "flying", "flight", "soar", "soaring");
    }

    private ModelAnimation findSwimAnimation() {
        return findAnimation("swim", "swimming", "dive", "diving", "water");
    }

    private ModelAnimation findJumpAnimation() {
        return findAnimation("jump", "jumping", "leap", "leaping", "hop", "hopping", "long jump", "longjump", "airborne", "air up");
    }

    /**
     * A clip named "airborne" matches both this list and the jump list. Because jumping is checked
     * first, it serves both states.
     */
    private ModelAnimation findFallAnimation() {
        return findAnimation("fall", "falling", "drop", "dropping", "airborne", "air down");
    }

    private ModelAnimation findCrouchAnimation() {
        return findAnimation("crouch", "crouching", "sneak", "sneaking");
    }

    private ModelAnimation findCrouchWalkAnimation() {
        ModelAnimation explicitAnimation = findAnimation("crouch walk", "crouch walking", "crouchwalk", "sneak walk", "sneak walking", "sneakwalk");
        if (explicitAnimation != null) return explicitAnimation;
        // Fallback accepts any name that holds both a crouch word and a walk word, such as
        // "Sneak_Move".
        return findAnimationWithAnyFromBoth(new String[]{"crouch", "sneak"}, new String[]{"walk", "walking", "move", "moving"});
    }

    private ModelAnimation findMovementAnimation(boolean sprinting) {
        ModelAnimation primary = sprinting ? findRunAnimation() : findWalkAnimation();
        if (primary != null) return primary;
        return sprinting ? findWalkAnimation() : findRunAnimation();
    }

    private ModelAnimation findIdleAnimation() {
        return findAnimation("idle", "idling", "stand", "standing", "breath", "breathing");
    }

    private ModelAnimation findWalkAnimation() {
        return findAnimation("walk", "walking", "move", "moving", "locomotion");
    }

    private ModelAnimation findRunAnimation() {
        return findAnimation("run", "running", "sprint", "sprinting", "jog", "jogging");
    }

    /**
     * Returns the first clip in import order whose name matches any fragment, so earlier clips
     * win.
     */
    private ModelAnimation findAnimation(String... fragments) {
        for (ModelAnimation animation : animations) {
            if (containsAnyKeyword(animation, fragments)) return animation;
        }
        return null;
    }

    private ModelAnimation findAnimationWithAnyFromBoth(String[] first, String[] second) {
        for (ModelAnimation animation : animations) {
            if (!containsAnyKeyword(animation, first) || !containsAnyKeyword(animation, second)) continue;
            return animation;
        }
        return null;
    }

    /**
     * Matching is by substring on normalized names, with and without spaces, so "long jump"
     * matches both "LongJump" and "long_jump". Substring matching also lets a short keyword such
     * as "hit" match inside "white".
     */
    private boolean containsAnyKeyword(ModelAnimation animation, String... keywords) {
        String normalized = normalizeName(animation.name());
        String condensed = normalized.replace(" ", "");
        for (String rawKeyword : keywords) {
            String keyword = normalizeName(rawKeyword);
            if (keyword.isEmpty()) continue;
            String condensedKeyword = keyword.replace(" ", "");
            if (normalized.contains(keyword) || condensed.contains(condensedKeyword)) return true;
        }
        return false;
    }

    private String normalizeName(String name) {
        // Lowercases the name and collapses each run of non-alphanumeric characters into one
        // space; for example, "Walk_Cycle-01" becomes "walk cycle 01".
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private Matrix4f computeNodeMatrix(int nodeIndex, Vector3f[] translations, Quaternionf[] rotations, Vector3f[] scales, Matrix4f[] result, boolean[] computed) {
        if (computed[nodeIndex]) return result[nodeIndex];
        ModelNode node = nodes.get(nodeIndex);
        // An explicit node matrix replaces translation, rotation and scale, so animation channels
        // aimed at such a node have no visible effect.
        Matrix4f local = node.matrix() == null
                ? new Matrix4f().translationRotateScale(translations[nodeIndex], rotations[nodeIndex], scales[nodeIndex])
                : new Matrix4f(node.matrix());
        // World matrix = parent world matrix × local matrix, recursing up the hierarchy. A
        // negative parent marks a root, and any other parent must be a valid node index.
        if (node.parent() >= 0) result[nodeIndex] = new Matrix4f(computeNodeMatrix(node.parent(), translations, rotations, scales, result, computed)).mul(local);
        else result[nodeIndex] = local;
        computed[nodeIndex] = true;
        return result[nodeIndex];
    }

    public boolean animated() {
        return !animations.isEmpty();
    }

    private ModelBounds calculateBounds(ModelPose pose) {
        if (parts.isEmpty()) return ModelBounds.EMPTY;
        Vector3f source = new Vector3f();
        Vector3f skinned = new Vector3f();
        Vector3f temporary = new Vector3f();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (MeshPart part : parts) {
            Matrix4f fallbackTransform = transform(part, pose);
            for (int vertex = 0; vertex < part.vertexCount(); vertex++) {
                int offset = vertex * 3;
                source.set(part.positions()[offset], part.positions()[offset + 1], part.positions()[offset + 2]);
                // Skinned vertices use the joint matrices of their skin; other vertices fall back
                // to the part's node or stored transform.
                if (part.skinned() && part.skinIndex() < pose.skinMatrices().length) {
                    skinPosition(part, pose.skinMatrices()[part.skinIndex()], vertex, source, skinned, temporary);
                    source.set(skinned);
                } else source.mulPosition(fallbackTransform);
                minX = Math.min(minX, source.x);
                minY = Math.min(minY, source.y);
                minZ = Math.min(minZ, source.z);
                maxX = Math.max(maxX, source.x);
                maxY = Math.max(maxY, source.y);
                maxZ = Math.max(maxZ, source.z);
            }
        }
        // Infinite extremes mean no vertex was visited, for example when every part is empty, so
        // the default bounds apply.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) return ModelBounds.EMPTY;
        return new ModelBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private Matrix4f transform(MeshPart part, ModelPose pose) {
        // A valid node index takes its matrix from the pose; otherwise the part's own stored
        // transform is used.
        return part.nodeIndex() >= 0 && part.nodeIndex() < pose.nodeMatrices().length
                ? pose.nodeMatrices()[part.nodeIndex()]
                : part.transform();
    }

    /**
     * Linear blend skinning over four influences per vertex: each joint matrix transforms the
     * position, the result is scaled by its weight, and the terms are summed. Weights 0.75 and
     * 0.25 give 0.75·A·p + 0.25·B·p. Weights are not renormalized.
     */
    private void skinPosition(MeshPart part, Matrix4f[] jointMatrices, int vertex, Vector3f source, Vector3f result, Vector3f temporary) {
        result.zero();
        int base = vertex * 4;
        for (int slot = 0; slot < 4; slot++) {
            float weight = part.weights()[base + slot];
            int joint = part.joints()[base + slot];
            // Zero weights and joint indices outside the skin are skipped.
            if (weight <= 0.0F || joint < 0 || joint >= jointMatrices.length) continue;
            temporary.set(source).mulPosition(jointMatrices[joint]).mul(weight);
            result.add(temporary);
        }
    }

    @Override
    public void close() {
        Minecraft client = Minecraft.getInstance();
        // Without a client instance, no textures are released.
        if (client == null) return;
        for (Identifier texture : dynamicTextures) client.getTextureManager().release(texture);
    }
}

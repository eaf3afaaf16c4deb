/*
 * Registers with Fabric as a synchronous resource reload listener under the mod's model_reload id,
 * and on each reload calls ModelChangerClient.reload without using the given manager.
 */
package me.valvotra.modelchanger.resource;

import me.valvotra.modelchanger.ModelChanger;
import me.valvotra.modelchanger.ModelChangerClient;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ModelReloadListener implements SimpleSynchronousResourceReloadListener {
    @Override
    public Identifier getFabricId() {
        return ModelChanger.id("model_reload");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        ModelChangerClient.reload();
    }
}

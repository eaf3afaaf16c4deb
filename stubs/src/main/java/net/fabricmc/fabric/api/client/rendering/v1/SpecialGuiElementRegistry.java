// Stand-in for Fabric API's special GUI element registry (not Fabric's code): keeps the factories and makes their renderers for the host's GUI.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public final class SpecialGuiElementRegistry {
	private static final List<Factory> FACTORIES = new ArrayList<>();

	private SpecialGuiElementRegistry() {
	}

	public static void register(Factory factory) {
		FACTORIES.add(factory);
	}

	/** One renderer per registered factory, each drawing into the GUI's buffer source. */
	public static List<PictureInPictureRenderer<?>> createRenderers(MultiBufferSource.BufferSource vertexConsumers) {
		Context context = () -> vertexConsumers;
		List<PictureInPictureRenderer<?>> renderers = new ArrayList<>();
		for (Factory factory : FACTORIES) {
			renderers.add(factory.create(context));
		}
		return renderers;
	}

	@FunctionalInterface
	public interface Factory {
		PictureInPictureRenderer<?> create(Context context);
	}

	@FunctionalInterface
	public interface Context {
		MultiBufferSource.BufferSource vertexConsumers();
	}
}

/*
 * Gives Mod Menu a factory that builds the settings screen, with the parent screen passed through.
 */
package me.valvotra.modelchanger.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModelChangerModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return ModelChangerConfigScreen::create;
	}
}

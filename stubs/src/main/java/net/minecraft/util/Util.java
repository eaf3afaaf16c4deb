// Stand-in for Minecraft's Util (not the game's code): no desktop here, so the platform keeps the path it was asked to open.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
	private static final OS PLATFORM = new OS();

	private Util() {
	}

	public static OS getPlatform() {
		return PLATFORM;
	}

	public static final class OS {
		private Path lastOpened;

		public void openPath(Path path) {
			lastOpened = path;
		}

		public Path lastOpened() {
			return lastOpened;
		}
	}
}

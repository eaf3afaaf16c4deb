/*
 * A skin's joint node indices and their inverse bind matrices.
 */
package me.valvotra.modelchanger.model;

import org.joml.Matrix4f;

public record ModelSkin(int[] joints, Matrix4f[] inverseBindMatrices) {
}

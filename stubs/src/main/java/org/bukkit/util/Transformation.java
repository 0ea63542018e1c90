// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    // Nothing is rendered here, so the parts are not kept.
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {}
}

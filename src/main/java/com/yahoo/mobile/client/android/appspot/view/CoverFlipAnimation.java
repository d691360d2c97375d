package com.yahoo.mobile.client.android.appspot.view;

import android.graphics.Camera;
import android.graphics.Matrix;

/**
 * The 3D flip of a trending cell image: a turn about the horizontal axis through the pivot, with the
 * image pushed back by zDepth.
 */
public class CoverFlipAnimation {

    public static void applyTransformation(Matrix matrix, float degree, float pivotX, float pivotY, float zDepth) {
        Camera camera = new Camera();
        camera.save();
        camera.translate(0, 0, zDepth);
        camera.rotateX(degree);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera turns about the origin, so the pivot is moved there and back.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}

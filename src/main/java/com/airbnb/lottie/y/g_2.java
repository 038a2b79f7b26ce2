package com.airbnb.lottie.y;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.animation.content.KeyPathElementContent;
import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.model.content.ShapeData;

import java.util.List;

public class g_2 {

  // Reused to remember the last point while building a path.
  private static PointF a = new PointF();

  public static PointF a(PointF p1, PointF p2) {
    return new PointF(p1.x + p2.x, p1.y + p2.y);
  }

  /**
   * Fills the path from the shape data, using straight lines where the control points
   * coincide with the end points of a curve.
   */
  public static void a(ShapeData shapeData, Path outPath) {
    outPath.reset();

    PointF initialPoint = shapeData.getInitialPoint();
    outPath.moveTo(initialPoint.x, initialPoint.y);
    a.set(initialPoint.x, initialPoint.y);

    for (int i = 0; i < shapeData.getCurves().size(); i++) {
      CubicCurveData curveData = shapeData.getCurves().get(i);
      PointF cp1 = curveData.getControlPoint1();
      PointF cp2 = curveData.getControlPoint2();
      PointF vertex = curveData.getVertex();
      // Compares against the previous end point held in the static field, so that field must be
      // set before the loop and after every segment.
      if (cp1.equals(a) && cp2.equals(vertex)) {
        outPath.lineTo(vertex.x, vertex.y);
      } else {
        outPath.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, vertex.x, vertex.y);
      }
      a.set(vertex.x, vertex.y);
    }

    if (shapeData.isClosed()) {
      outPath.close();
    }
  }

  // Floor modulo: the result takes the sign of the divisor.
  private static int b(int x, int y) {
    // Example: b(-7, 3) = -7 - 3 * -3 = 2, where -7 % 3 would give -1.
    return x - y * a(x, y);
  }

  // Floor modulo of the truncated values.
  static int a(float x, float y) {
    // The casts truncate toward zero first, so a(-2.5f, 2f) works on -2 and 2.
    return b((int) x, (int) y);
  }

  // Floor division.
  private static int a(int x, int y) {
    int r = x / y;
    // if the signs are different and modulo not zero, round down
    if ((x ^ y) < 0 && (r * y != x)) {
      r--;
    }
    return r;
  }

  public static int a(int number, int min, int max) {
    // When min exceeds max the result is always min.
    return Math.max(min, Math.min(max, number));
  }

  public static float a(float number, float min, float max) {
    return Math.max(min, Math.min(max, number));
  }

  public static void a(
      KeyPath keyPath, int depth, List<KeyPath> accumulator,
      KeyPath currentPartialKeyPath, KeyPathElementContent element) {
    if (keyPath.fullyResolvesTo(element.getName(), depth)) {
      accumulator.add(
          currentPartialKeyPath.addKey(element.getName()).resolve(element));
    }
  }

  // Linear interpolation: percentage 0 gives a, percentage 1 gives b.
  public static double a(double a, double b, double percentage) {
    return a + percentage * (b - a);
  }

  public static int a(int a, int b, float percentage) {
    // The cast truncates toward zero: a(0, 3, 0.5f) gives 1, not 2.
    return (int) (a + percentage * (b - a));
  }

  public static boolean b(float value, float min, float max) {
    return value >= min && value <= max;
  }

  public static float c(float a, float b, float percentage) {
    return a + percentage * (b - a);
  }
}

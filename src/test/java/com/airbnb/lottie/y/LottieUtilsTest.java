package com.airbnb.lottie.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.content.KeyPathElementContent;
import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.model.content.ShapeData;
import com.airbnb.lottie.value.LottieValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LottieUtilsTest {
    @Test
    public void shapeDataBecomesLinesWhereControlPointsCoincide() {
        List<String> drawn = new ArrayList<>();
        Path path = new Path() {
            @Override
            public void moveTo(float x, float y) {
                drawn.add("move " + x + "," + y);
            }

            @Override
            public void lineTo(float x, float y) {
                drawn.add("line " + x + "," + y);
            }

            @Override
            public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
                drawn.add("cubic " + x3 + "," + y3);
            }

            @Override
            public void close() {
                drawn.add("close");
            }
        };
        ShapeData shape = new ShapeData(new PointF(0, 0), true, Arrays.asList(
                new CubicCurveData(new PointF(0, 0), new PointF(10, 0), new PointF(10, 0)),
                new CubicCurveData(new PointF(12, 3), new PointF(15, 5), new PointF(20, 0)),
                new CubicCurveData(new PointF(20, 0), new PointF(30, 0), new PointF(30, 0))));
        g_2.a(shape, path);
        assertEquals(Arrays.asList("move 0.0,0.0", "line 10.0,0.0", "cubic 20.0,0.0", "line 30.0,0.0", "close"), drawn);
    }

    @Test
    public void floorModuloTakesTheDivisorsSign() {
        assertEquals(2, g_2.a(-7f, 3f));
        assertEquals(1, g_2.a(7f, 3f));
        assertEquals(0, g_2.a(-2.5f, 2f));
    }

    @Test
    public void clampsKeepValuesInRange() {
        assertEquals(3, g_2.a(5, 0, 3));
        assertEquals(0, g_2.a(-1, 0, 3));
        assertEquals(4, g_2.a(5, 4, 2));
        assertEquals(1f, g_2.a(1.5f, 0f, 1f), 0f);
        assertTrue(g_2.b(1f, 0f, 1f));
        assertFalse(g_2.b(1.1f, 0f, 1f));
    }

    @Test
    public void interpolationRunsFromStartToEnd() {
        assertEquals(2.5, g_2.a(0.0, 10.0, 0.25), 0.0);
        assertEquals(1, g_2.a(0, 3, 0.5f));
        assertEquals(-2f, g_2.c(0f, -4f, 0.5f), 0f);
    }

    @Test
    public void onlyAFullyResolvedKeyPathIsCollected() {
        KeyPathElementContent shape = new KeyPathElementContent() {
            @Override
            public void resolveKeyPath(KeyPath keyPath, int depth, List<KeyPath> accumulator, KeyPath currentPartialKeyPath) {
            }

            @Override
            public <T> void addValueCallback(T property, LottieValueCallback<T> callback) {
            }

            @Override
            public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
            }

            @Override
            public String getName() {
                return "Shape";
            }
        };
        List<KeyPath> found = new ArrayList<>();
        g_2.a(new KeyPath("Layer", "Shape", "Fill"), 1, found, new KeyPath("Layer"), shape);
        assertTrue(found.isEmpty());
        g_2.a(new KeyPath("Layer", "Shape"), 1, found, new KeyPath("Layer"), shape);
        assertEquals(1, found.size());
        assertSame(shape, found.get(0).getResolvedElement());
    }
}

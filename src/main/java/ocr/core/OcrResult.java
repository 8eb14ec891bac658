/*
 * Plain holder for one recognised line; its fields start as empty text, zero score and an empty
 * point list, never null.
 */
package ocr.core;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One recognised line: its text, its score and the corners of its box.
 */
public class OcrResult
{
    public String text = "";
    public float score = 0;
    public ArrayList<Point> points = new ArrayList<>();

    @Override
    public String toString()
    {
        return text + " " + score + " " + points;
    }
}

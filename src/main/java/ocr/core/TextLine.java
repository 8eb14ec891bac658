/*
 * Raw engine output for one line, before labels become text; every field starts empty or zero
 * rather than null.
 */
package ocr.core;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One line as the engine finds it: the box corners, the indices into the label list and the score.
 */
public class TextLine
{
    public ArrayList<Point> points = new ArrayList<>();
    public ArrayList<Integer> wordIndices = new ArrayList<>();
    public float score = 0;
}

/*
 * Stand-in for the native OCR engine library. The recognition is handed on to Debian's tesseract
 * (package tesseract-ocr), run as a process with TSV output on the picture it is given. Each line
 * is returned with indices into the recognition model's character table (keys.txt in the rec model
 * folder; index 0 is the fixed entry, a character missing from the table gets -1), the line's
 * confidence / 100 as its score and the corners of the line's box.
 */
package com.idata.ocr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ocr.core.TextLine;

public class OcrPredictorNative {

    public static class Config {
        public int threadNum;
        public int runMode;
        public int deviceType;
        public String detModelPath;
        public String recModelPath;
        public String clsModelPath;
    }

    private static long lastHandle = 0;

    public long handle = 0;
    private final List<String> characters = new ArrayList<>();

    public OcrPredictorNative(Config config) {
        try {
            characters.addAll(Files.readAllLines(new File(config.recModelPath, "keys.txt").toPath(), StandardCharsets.UTF_8));
            synchronized (OcrPredictorNative.class) {
                handle = ++lastHandle;
            }
        } catch (IOException e) {
            Log.e("OcrPredictorNative", "no character table in " + config.recModelPath, e);
        }
    }

    public void release(long handle) {
        characters.clear();
    }

    /**
     * ARGB pixels to channel-first RGB values in 0..1.
     */
    public float[] convertPixel(int[] pixels, int width, int height) {
        int size = width * height;
        float[] values = new float[3 * size];
        for (int i = 0; i < size; i++) {
            values[i] = ((pixels[i] >> 16) & 0xFF) / 255f;
            values[size + i] = ((pixels[i] >> 8) & 0xFF) / 255f;
            values[2 * size + i] = (pixels[i] & 0xFF) / 255f;
        }
        return values;
    }

    public ArrayList<TextLine> predict(float[] values, int width, int height, int channels, Bitmap source) {
        ArrayList<TextLine> lines = new ArrayList<>();
        File picture = null;
        try {
            picture = File.createTempFile("ocr", ".ppm");
            writePicture(picture, values, width, height, channels);
            ProcessBuilder builder = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            Map<String, int[]> boxes = new LinkedHashMap<>();
            Map<String, StringBuilder> texts = new LinkedHashMap<>();
            Map<String, float[]> confidences = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block paragraph line word left top width height conf text
                    String[] cells = row.split("\t", -1);
                    if (cells.length < 12 || !cells[0].matches("\\d+")) {
                        continue;
                    }
                    String key = cells[2] + "." + cells[3] + "." + cells[4];
                    if ("4".equals(cells[0])) {
                        boxes.put(key, new int[]{Integer.parseInt(cells[6]), Integer.parseInt(cells[7]),
                                Integer.parseInt(cells[8]), Integer.parseInt(cells[9])});
                    } else if ("5".equals(cells[0]) && !cells[11].trim().isEmpty()) {
                        StringBuilder text = texts.computeIfAbsent(key, k -> new StringBuilder());
                        if (text.length() > 0) {
                            text.append(' ');
                        }
                        text.append(cells[11].trim());
                        float[] confidence = confidences.computeIfAbsent(key, k -> new float[2]);
                        confidence[0] += Float.parseFloat(cells[10]);
                        confidence[1]++;
                    }
                }
            }
            process.waitFor();
            for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
                int[] box = boxes.get(entry.getKey());
                float[] confidence = confidences.get(entry.getKey());
                TextLine line = new TextLine();
                line.score = confidence[0] / confidence[1] / 100f;
                line.points.add(new Point(box[0], box[1]));
                line.points.add(new Point(box[0] + box[2], box[1]));
                line.points.add(new Point(box[0] + box[2], box[1] + box[3]));
                line.points.add(new Point(box[0], box[1] + box[3]));
                String text = entry.getValue().toString();
                for (int i = 0; i < text.length(); i++) {
                    int index = characters.indexOf(String.valueOf(text.charAt(i)));
                    line.wordIndices.add(index < 0 ? -1 : index + 1);
                }
                lines.add(line);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("OcrPredictorNative", "tesseract failed", e);
        } finally {
            if (picture != null) {
                picture.delete();
            }
        }
        return lines;
    }

    /**
     * Writes the channel-first values as a binary PPM (3 channels) or PGM (1 channel).
     */
    private static void writePicture(File file, float[] values, int width, int height, int channels) throws IOException {
        int size = width * height;
        byte[] bytes = new byte[channels * size];
        for (int i = 0; i < size; i++) {
            for (int c = 0; c < channels; c++) {
                bytes[i * channels + c] = (byte) Math.round(values[c * size + i] * 255f);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(((channels == 1 ? "P5" : "P6") + "\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        }
    }
}

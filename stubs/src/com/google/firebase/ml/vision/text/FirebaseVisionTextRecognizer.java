// Stand-in for Firebase ML Vision's on-device text recognizer (no registry here serves Firebase
// ML): it hands the picture's pixels to Debian's Tesseract (tesseract-ocr, tesseract-ocr-eng) and
// makes one TextBlock of each Tesseract block, completing the Task off the main thread.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseVisionTextRecognizer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> recognize(image.getBitmap()));
    }

    private static FirebaseVisionText recognize(Bitmap bitmap) throws FirebaseMLException {
        try {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String tsv;
                try (InputStream in = process.getInputStream()) {
                    tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (process.waitFor() != 0) {
                    throw new IOException("tesseract failed");
                }
                return new FirebaseVisionText(blocks(tsv));
            } finally {
                png.delete();
            }
        } catch (IOException | InterruptedException e) {
            throw new FirebaseMLException("text recognition unavailable", FirebaseMLException.UNAVAILABLE, e);
        }
    }

    /**
     * Rows: level page_num block_num par_num line_num word_num left top width height conf text.
     * Level 2 gives a block's box, level 5 its words.
     */
    private static List<FirebaseVisionText.TextBlock> blocks(String tsv) {
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        String lastLine = null;
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].matches("\\d+")) {
                continue;
            }
            String block = f[2];
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            if (f[0].equals("2")) {
                boxes.put(block, new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9])));
            } else if (f[0].equals("5") && !f[11].isBlank()) {
                StringBuilder text = texts.computeIfAbsent(block, k -> new StringBuilder());
                String line = block + "." + f[3] + "." + f[4];
                if (text.length() > 0) {
                    text.append(line.equals(lastLine) ? " " : "\n");
                }
                text.append(f[11].trim());
                lastLine = line;
            }
        }
        List<FirebaseVisionText.TextBlock> result = new ArrayList<>();
        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            Rect box = boxes.get(entry.getKey());
            Point[] corners = {new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
            result.add(new FirebaseVisionText.TextBlock(entry.getValue().toString(), box, corners));
        }
        return result;
    }
}

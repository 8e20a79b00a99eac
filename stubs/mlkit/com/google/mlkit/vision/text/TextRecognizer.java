// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition): ML Kit's native pipeline does not
// run off-device, so the recognition is done by Debian's tesseract through tess4j, from the image's pixels.
// Blocks, lines and line boxes are tesseract's own; the task completes as ML Kit's does, off the main thread.
package com.google.mlkit.vision.text;

import static net.sourceforge.tess4j.ITessAPI.TRUE;
import static net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel.RIL_BLOCK;
import static net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Pointer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI1;

public class TextRecognizer {
    static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    private final String language;
    private final ExecutorService worker;
    // Opened once on the worker thread and kept, since loading a model takes far longer than reading an image.
    private TessBaseAPI handle;

    TextRecognizer(String language) {
        this.language = language;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "tesseract-" + language);
            thread.setDaemon(true);
            return thread;
        });
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        Bitmap bitmap = image.getBitmap();
        if (bitmap.getWidth() < 32 || bitmap.getHeight() < 32) {
            result.setException(new IllegalArgumentException("InputImage width and height should be at least 32!"));
            return result.getTask();
        }
        worker.execute(() -> {
            try {
                result.setResult(recognize(bitmap));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private Text recognize(Bitmap bitmap) {
        if (handle == null) {
            TessBaseAPI api = TessAPI1.TessBaseAPICreate();
            if (TessAPI1.TessBaseAPIInit3(api, TESSDATA, language) != 0) {
                TessAPI1.TessBaseAPIDelete(api);
                throw new IllegalStateException("no tesseract model " + language + " in " + TESSDATA);
            }
            TessAPI1.TessBaseAPISetVariable(api, "user_defined_dpi", "300");
            handle = api;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int pixel : pixels) {
            // Transparent parts read as a white page.
            int alpha = pixel >>> 24;
            rgb.put(overWhite(pixel >> 16, alpha)).put(overWhite(pixel >> 8, alpha)).put(overWhite(pixel, alpha));
        }
        rgb.flip();
        TessAPI1.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
        if (TessAPI1.TessBaseAPIRecognize(handle, null) != 0) {
            throw new IllegalStateException("text recognition failed");
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        TessResultIterator results = TessAPI1.TessBaseAPIGetIterator(handle);
        if (results != null) {
            try {
                TessPageIterator page = TessAPI1.TessResultIteratorGetPageIterator(results);
                List<Text.Line> lines = new ArrayList<>();
                do {
                    if (TessAPI1.TessPageIteratorIsAtBeginningOf(page, RIL_BLOCK) == TRUE) {
                        addBlock(blocks, lines);
                        lines = new ArrayList<>();
                    }
                    String text = utf8(TessAPI1.TessResultIteratorGetUTF8Text(results, RIL_TEXTLINE));
                    if (!text.isEmpty()) {
                        lines.add(new Text.Line(text, lineBox(page)));
                    }
                } while (TessAPI1.TessPageIteratorNext(page, RIL_TEXTLINE) == TRUE);
                addBlock(blocks, lines);
            } finally {
                TessAPI1.TessResultIteratorDelete(results);
            }
        }
        List<String> blockTexts = new ArrayList<>();
        for (Text.TextBlock block : blocks) {
            blockTexts.add(block.getText());
        }
        return new Text(String.join("\n", blockTexts), blocks);
    }

    private static byte overWhite(int channel, int alpha) {
        return (byte) (((channel & 0xff) * alpha + 255 * (255 - alpha)) / 255);
    }

    private static void addBlock(List<Text.TextBlock> blocks, List<Text.Line> lines) {
        if (lines.isEmpty()) return;
        List<String> texts = new ArrayList<>();
        for (Text.Line line : lines) {
            texts.add(line.getText());
        }
        blocks.add(new Text.TextBlock(String.join("\n", texts), lines));
    }

    private static String utf8(Pointer text) {
        if (text == null) return "";
        String value = text.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(text);
        return value.trim();
    }

    private static Rect lineBox(TessPageIterator page) {
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        if (TessAPI1.TessPageIteratorBoundingBox(page, RIL_TEXTLINE, left, top, right, bottom) != TRUE) return null;
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }
}

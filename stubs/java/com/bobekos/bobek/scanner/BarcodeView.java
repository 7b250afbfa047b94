/*
 * Stand-in for com.bobekos.bobek.scanner.BarcodeView (the bobekos barcode scanner view, not served
 * by any registry reachable here): the camera preview that reports barcodes it sees. A camera is a
 * device, so this view takes the picture the camera would see from an image file instead: the
 * system property "kassa.camera.image" names it (e.g. -Dkassa.camera.image=/tmp/card.png). When
 * getObservable() is subscribed, the image is decoded with zxing for the requested formats and
 * the Observable emits one com.google.android.gms.vision.barcode.Barcode (rawValue, displayValue
 * and the GMS Vision format). With no picture (property unset, file missing, nothing decoded) it
 * emits nothing, like a camera looking at no barcode. It never completes. Auto focus and flash
 * have nothing to act on and are only kept.
 */
package com.bobekos.bobek.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.reactivex.Observable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeView extends FrameLayout {

    /**
     * System property with the path of the image that stands for the camera picture.
     */
    private static final String CAMERA_IMAGE_PROPERTY = "kassa.camera.image";

    /**
     * GMS Vision format flags and the matching zxing formats, index by index.
     */
    private static final int[] GMS_FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR,
            Barcode.DATA_MATRIX, Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF,
            Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E, Barcode.PDF417, Barcode.AZTEC
    };
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC
    };

    private int formats = Barcode.ALL_FORMATS;
    private boolean autoFocus;
    private boolean flash;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The GMS Vision formats to look for (Barcode.QR_CODE...); several may also be OR-ed into one
     * value. Barcode.ALL_FORMATS (0), the default, looks for all of them.
     */
    public BarcodeView setBarcodeFormats(int... formats) {
        int flags = Barcode.ALL_FORMATS;
        for (int format : formats) {
            flags |= format;
        }
        this.formats = flags;
        return this;
    }

    public BarcodeView setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public BarcodeView setFlash(boolean flash) {
        this.flash = flash;
        return this;
    }

    /**
     * Scans on subscription, with the formats set at that moment.
     */
    public Observable<Barcode> getObservable() {
        return Observable.create(emitter -> {
            Barcode barcode = scan(formats);
            if (barcode != null) {
                emitter.onNext(barcode);
            }
        });
    }

    private static Barcode scan(int formats) {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (path == null) {
            return null;
        }
        // decodeStream on a stream closed here rather than decodeFile: under Robolectric on Java 17
        // decodeFile's own close of the file fails without --add-opens java.base/java.io.
        Bitmap bitmap;
        try (InputStream input = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (int i = 0; i < GMS_FORMATS.length; i++) {
                if ((formats & GMS_FORMATS[i]) != 0) {
                    possibleFormats.add(ZXING_FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }

        // The finder-pattern search misses some clean QR pictures (about 1 in 60 as the app draws
        // them); a picture of the code alone, as a drawn one is, is then read as a pure barcode.
        Result result;
        try {
            result = new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                result = new MultiFormatReader().decode(binaryBitmap, hints);
            } catch (ReaderException pureException) {
                return null;
            }
        }

        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                barcode.format = GMS_FORMATS[i];
            }
        }
        return barcode;
    }

}

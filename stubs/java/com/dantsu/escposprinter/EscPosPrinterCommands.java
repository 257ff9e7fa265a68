// Replacement for the ESC/POS printer library's EscPosPrinterCommands: ESC/POS commands sent over a TcpConnection,
// and bitmaps turned into raster image commands (GS v 0).
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class EscPosPrinterCommands {
    public static final byte[] RESET_PRINTER = new byte[] {0x1B, 0x40};
    /** ESC p m t1 t2: a pulse on drawer pin 2, 50 ms on, 500 ms off. */
    private static final byte[] CASH_BOX_PULSE = new byte[] {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    /** Thresholds of a 4x4 ordered dither, used when a gradient is asked for. */
    private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    private final TcpConnection printerConnection;

    /**
     * Takes only a TcpConnection, unlike the library's class, which takes any DeviceConnection.
     */
    public EscPosPrinterCommands(TcpConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    public EscPosPrinterCommands connect() throws EscPosConnectionException {
        printerConnection.connect();
        return this;
    }

    public EscPosPrinterCommands printImage(byte[] image) throws EscPosConnectionException {
        printerConnection.write(image);
        printerConnection.send(0);
        return this;
    }

    public EscPosPrinterCommands openCashBox() throws EscPosConnectionException {
        printerConnection.write(CASH_BOX_PULSE);
        printerConnection.send(0);
        return this;
    }

    /**
     * GS v 0 with the width in whole bytes and the height in rows, then one bit a pixel, most significant bit
     * leftmost: dark pixels (transparent counts as white) are printed.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean gradient) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesByLine = (width + 7) / 8;
        byte[] image = new byte[8 + bytesByLine * height];
        byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) bytesByLine, (byte) (bytesByLine >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, image, 0, header.length);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                luminance = 255 - Color.alpha(pixel) * (255 - luminance) / 255;
                int threshold = gradient ? BAYER[y % 4][x % 4] * 16 + 8 : 128;
                if (luminance < threshold) {
                    image[8 + y * bytesByLine + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return image;
    }
}

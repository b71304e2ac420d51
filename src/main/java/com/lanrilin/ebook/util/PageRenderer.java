/*
 * Paginates a memory-mapped text file by byte offset and draws one page at a time on a Canvas.
 * startOffset and endOffset bound the current page. paginateForward reads newline-ended paragraphs
 * from endOffset, wraps them with textPaint.breakText and stops at linesPerPage; paginateBackward
 * walks paragraphs back from startOffset to find where the previous page begins. nextPage and
 * previousPage move the offsets and rebuild lines, and draw paints those lines with progress,
 * title, clock and battery. Nothing is paged until open maps a file, and setNightMode must run
 * before draw because it assigns the battery bitmaps draw uses.
 */
package com.lanrilin.ebook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.receiver.BatteryStatusReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * PageRenderer主要是用来处理阅读界面背景图片、文字大小、行间距、字体颜色、上下页翻样式效果等
 */
public class PageRenderer {
    private File file = null;
    private MappedByteBuffer buffer = null;
    private int fileLength = 0;
    /**
     * These are byte offsets into the mapped file: the current page covers startOffset up to
     * endOffset, and paginateForward advances endOffset as it consumes bytes.
     */
    private int startOffset = 0;
    private int endOffset = 0;
    /**
     * Decodes paragraph bytes and re-encodes leftover text when counting bytes; the line readers
     * look for the newline bytes of this encoding.
     */
    private String charset = "UTF-8";
    private Bitmap background = null;
    /**
     * previousPage and nextPage each set only their own flag, raising it when called at the start
     * or end and clearing it otherwise.
     */
    private boolean reachedStart;
    private boolean reachedEnd;
    private int screenWidth = 480;
    private int screenHeight = 800;
    /**
     * Holds the text of the page draw paints; draw refills it only when it is empty.
     */
    private Vector<String> lines = new Vector<String>();
    private int backgroundColor = 0x1421;
    /**
     * 日间模式默认字体颜色
     */
    private int normalTextColor = R.color.seach_text_color;
    /**
     * 夜间模式默认字体颜色
     */
    private int nightTextColor = R.color.ebook_text_night_color;
    /**
     * 底部文字字体大小
     */
    private int bottomTextSize = 40;
    /**
     * 底部字体颜色
     */
    private int bottomTextColor = R.color.tab_text_color;
    private int paddingLeft = 40;
    private int paddingTop = 70;
    private int paddingBottom = 40;
    private Paint textPaint;
    private Paint infoPaint;
    private Paint spacePaint;

    private int lineSpacing = 20;
    private int percent = 0;
    private Context context;

    /**
     * 正文区域高度
     */
    private float contentHeight;
    /**
     * 正文区域宽度
     */
    private float lineWidth;

    /**
     * 正文区域底部留白
     */
    private int bottomMargin;
    private int titleSize;
    /**
     * 正文文字大小
     */
    private int textSize;
    /**
     * 用于底部文字与下边框或左边框等间距
     */
    private int infoMargin;
    /**
     * 排版行数
     */
    private int linesPerPage;
    /**
     * 字体步长，供设置字体大小时是参考
     */
    private int fontStep;

    /**
     * batteryIcon1 and batteryIcon2 are the bitmaps that get drawn, pointed at the day or night
     * pair by setNightMode; draw also replaces batteryIcon2 with scaled copies.
     */
    private Bitmap batteryIcon1 = null;
    private Bitmap batteryIcon2 = null;

    private Bitmap batteryIcon1Day = null;
    private Bitmap batteryIcon2Day = null;

    private Bitmap batteryIcon1Night = null;
    private Bitmap batteryIcon2Night = null;

    /**
     * Holds the size of the unscaled day fill icon, set in the constructor; scaleBatteryIcon
     * computes widths as a share of it.
     */
    private int batteryIconWidth = 10;
    private int batteryIconHeight = 20;


    public PageRenderer(Context context, int width, int height) {
        this.context = context;
        this.screenWidth = width;
        this.screenHeight = height;
        // This must run first, because the lines below derive the text area from textSize,
        // lineSpacing, paddingLeft, paddingTop and bottomMargin.
        loadDimensions();
        lineWidth = screenWidth - paddingLeft * 2;
        contentHeight = this.screenHeight - paddingTop - bottomMargin;
        //计算排版行数
        linesPerPage = (int) (contentHeight / (textSize + lineSpacing));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setColor(context.getResources().getColor(normalTextColor));

        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setTextAlign(Paint.Align.LEFT);
        infoPaint.setTextSize(bottomTextSize);
        infoPaint.setColor(context.getResources().getColor(bottomTextColor));

        spacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spacePaint.setTextAlign(Paint.Align.LEFT);
        spacePaint.setTextSize(lineSpacing);
        spacePaint.setColor(context.getResources().getColor(normalTextColor));
        batteryIcon1Day = AppUtils.decodeResource(context.getResources(), R.drawable.ebook_ic_electricity_01);
        batteryIcon2Day = AppUtils.decodeResource(context.getResources(), R.drawable.ebook_ic_electricity_02);
        batteryIcon1Night = AppUtils.decodeResource(context.getResources(), R.drawable.ebook_ic_electricity_01_night);
        batteryIcon2Night = AppUtils.decodeResource(context.getResources(), R.drawable.ebook_ic_electricity_02_night);
        batteryIconWidth = batteryIcon2Day.getWidth();
        batteryIconHeight = batteryIcon2Day.getHeight();
    }

    /**
     * 初始化字体等长度
     */
    public void loadDimensions() {
        // This is the same base dimension setTextSize starts from, so setTextSize(2) reproduces
        // this size.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.unknown_source_step_text);
        bottomTextSize = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_bottom_font_size);
        fontStep = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_text_size_distance);
        paddingTop = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_height_margin_top);
        bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_height_margin_bottom);
        paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.ebook_rec_middle_frame_margin_bottom);
        infoMargin = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_margin_bottom_font);
        lineSpacing = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_space_height);
        paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_margin_bottom_font);
        titleSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_home_app_name);
        titleSize = AppUtils.dpToPx(13f);
    }

    /**
     * 打开文件
     *
     * @param filename
     * @return
     */
    public boolean open(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        try {
            file = new File(filename);
            // An empty name, a missing file or an I/O error gives false. Offsets and lines are not
            // reset here; setPosition chooses where reading starts.
            if (file.exists()) {
                long fl = file.length();
                fileLength = (int) fl;
                FileChannel fc = new RandomAccessFile(file, "r").getChannel();
                buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fl);
                // The mapping stays valid once the channel, and with it the file, is closed.
                fc.close();
                return true;
            }
        } catch (FileNotFoundException e) {
            Logger.logError(e);
        } catch (IOException e) {
            Logger.logError(e);
        }
        return false;
    }

    /**
     * 向前翻页时，根据字体格式读取比较准确位置的数据
     *
     * @param fileOffset
     * @return
     */
    protected byte[] readPreviousLine(int fileOffset) {
        // Scans back from fileOffset for the newline that ends the previous paragraph, skipping
        // the newline right before fileOffset that ends this one. It returns the bytes after that
        // newline up to fileOffset: for "ab\ncd\n" at offset 6, the newline at 5 is skipped and
        // the one at 2 is found, giving the 3 bytes "cd\n".
        byte b0, b1;
        int offset = fileOffset;
        int i;
        if (charset.equals("UTF-16LE")) {
            i = offset - 2;
            // The loop stops at index 0 without testing byte 0, so when there is no earlier
            // newline the paragraph starts at the beginning of the file.
            while (i > 0) {
                b0 = buffer.get(i);
                b1 = buffer.get(i + 1);
                if ((b0 == 0x0a && b1 == 0x00) && i != offset - 2) {
                    i += 2;
                    break;
                }
                i--;
            }
        } else if (charset.equals("UTF-16BE")) {
            i = offset - 2;
            while (i > 0) {
                b0 = buffer.get(i);
                b1 = buffer.get(i + 1);
                if ((b0 == 0x00 && b1 == 0x0a) && i != offset - 2) {
                    i += 2;
                    break;
                }
                i--;
            }
        } else {
            i = offset - 1;
            while (i > 0) {
                b0 = buffer.get(i);
                if (b0 == 0x0a && i != offset - 1) {
                    i += 1;
                    break;
                }
                i--;
            }
        }
        // For offset 0, or 1 with UTF-16, the start index is negative; clamping to 0 makes the
        // result the bytes before offset, which is empty at offset 0.
        if (i < 0) {
            i = 0;
        }
        int nParaSize = offset - i;
        byte[] buf = new byte[nParaSize];
        for (int j = 0; j < nParaSize; j++) {
            // Any byte outside the mapped buffer stays 0 in the result.
            if (i + j >= 0 && i + j < buffer.capacity()) {
                buf[j] = buffer.get(i + j);
            }
        }
        return buf;
    }

    /**
     * 向后翻页时，根据字体格式读取比较准确位置的数据
     *
     * @param fileOffset
     * @return
     */
    protected byte[] readNextLine(int fileOffset) {
        // Returns the bytes from fileOffset through the next newline inclusive, or up to the end
        // of the file: for "ab\ncd", offset 0 gives "ab\n" and offset 3 gives "cd".
        byte b0, b1;
        int offset = fileOffset;
        int i = offset;
        if (charset.equals("UTF-16LE")) {
            // The bound leaves room for a two-byte read, so in the UTF-16 modes a lone trailing
            // byte is never read.
            while (i < fileLength - 1) {
                b0 = buffer.get(i++);
                b1 = buffer.get(i++);
                if (b0 == 0x0a && b1 == 0x00) {
                    break;
                }
            }
        } else if (charset.equals("UTF-16BE")) {
            while (i < fileLength - 1) {
                b0 = buffer.get(i++);
                b1 = buffer.get(i++);
                if (b0 == 0x00 && b1 == 0x0a) {
                    break;
                }
            }
        } else {
            while (i >= 0 && i < fileLength) {
                b0 = buffer.get(i++);
                if (b0 == 0x0a) {
                    break;
                }
            }
        }
        int nParaSize = i - fileOffset;
        byte[] buf = new byte[nParaSize];
        for (int j = 0; j < nParaSize; j++) {
            if (fileOffset + j >= 0 && fileOffset + j < buffer.capacity()) {
                buf[j] = buffer.get(fileOffset + j);
            }
        }
        return buf;
    }

    protected Vector<String> paginateForward() {
        Vector<String> lineBuffer = new Vector<String>();
        String paragraph = "";
        // Fills one page starting at endOffset and moves endOffset past the bytes consumed;
        // startOffset is not changed here.
        while (lineBuffer.size() < linesPerPage && endOffset < fileLength) {
            byte[] paraBuf = readNextLine(endOffset);
            endOffset += paraBuf.length;
            try {
                paragraph = new String(paraBuf, charset);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (paragraph.length() == 0) {
                lineBuffer.add(paragraph);
                paragraph = "";
            }

            while (paragraph.length() > 0) {
                // breakText counts how many leading characters fit in lineWidth pixels; each
                // wrapped line takes that many, and the rest carries on to the next line.
                int nSize = textPaint.breakText(paragraph, true, lineWidth, null);
                if (paragraph.length() > nSize) {
                    lineBuffer.add(paragraph.substring(0, nSize));
                    paragraph = paragraph.substring(nSize);
                } else {
                    lineBuffer.add(paragraph.substring(0, paragraph.length()));
                    paragraph = "";
                }
                if (lineBuffer.size() >= linesPerPage) {
                    break;
                }
            }

            // A paragraph cut off by the page limit gives back its unplaced text: endOffset moves
            // back by that text's encoded length, so the next page begins with it. If 60 of 100
            // ASCII characters fit, endOffset moves back 40 bytes.
            if (paragraph.length() != 0) {
                try {
                    endOffset -= paragraph.getBytes(charset).length;
                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }
        return lineBuffer;
    }

    /**
     * 向前翻页
     */
    protected void paginateBackward() {
        // Gathers whole paragraphs backwards from startOffset, wrapping each and putting its lines
        // in front, until at least linesPerPage lines are collected or the file start is reached.
        if (startOffset < 0) {
            startOffset = 0;
        }
        Vector<String> lineBuffer = new Vector<String>();
        String paragraph = "";
        while (lineBuffer.size() < linesPerPage && startOffset > 0) {
            Vector<String> paragraphLines = new Vector<String>();
            byte[] paraBuf = readPreviousLine(startOffset);
            startOffset -= paraBuf.length;
            try {
                paragraph = new String(paraBuf, charset);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (paragraph.length() == 0) {
                paragraphLines.add(paragraph);
                paragraph = "";
            }
            while (paragraph.length() > 0) {
                int nSize = textPaint.breakText(paragraph, true, lineWidth, null);
                if (paragraph.length() >= nSize) {
                    paragraphLines.add(paragraph.substring(0, nSize));
                    paragraph = paragraph.substring(nSize);
                } else {
                    paragraphLines.add(paragraph);
                    paragraph = "";
                }
            }
            lineBuffer.addAll(0, paragraphLines);
        }

        // Surplus lines are dropped from the top, and startOffset moves forward by each one's byte
        // length: with linesPerPage 10 and 13 lines gathered, the first 3 go.
        while (lineBuffer.size() > linesPerPage) {
            try {
                startOffset += lineBuffer.get(0).getBytes(charset).length;
                lineBuffer.remove(0);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e);
            }
        }
        // endOffset is set to the new start so that the following paginateForward rebuilds the
        // page from there.
        endOffset = startOffset;
    }

    /**
     * 上一页
     *
     * @throws IOException
     */
    public void previousPage() throws IOException {
        // At the start of the file the page stays as it is and only the flag is raised.
        if (startOffset <= 0) {
            startOffset = 0;
            reachedStart = true;
        } else {
            reachedStart = false;
            lines.clear();
            // The backward pass finds the new startOffset; the forward pass then rebuilds lines
            // from it and moves endOffset to the page end.
            paginateBackward();
            lines = paginateForward();
        }
    }

    /**
     * 下一页
     *
     * @throws IOException
     */
    public void nextPage() throws IOException {
        // At the end of the file the page stays unchanged; otherwise the next page begins where
        // the current one ended.
        if (endOffset >= fileLength) {
            reachedEnd = true;
            return;
        }
        reachedEnd = false;
        lines.clear();
        startOffset = endOffset;
        lines = paginateForward();
    }

    public void draw(Canvas canvas, int batterLevel, String title) {
        // Each line moves y down by textSize to its baseline and then by lineSpacing: with
        // paddingTop 70, textSize 40 and lineSpacing 20, the baselines fall at 110, 170 and 230.
        int y = paddingTop;
        if (lines.size() == 0) {
            lines = paginateForward();
        }
        if (lines.size() > 0) {
            if (background == null) {
                canvas.drawColor(backgroundColor);
            } else {
                canvas.drawBitmap(background, 0, 0, null);
            }
            int i = 0;
            for (String line : lines) {
                y += textSize;
                canvas.drawText(line, paddingLeft, y, textPaint);
                y += lineSpacing;
                if (i < lines.size() - 1) {
                    canvas.drawText("", paddingLeft, y, spacePaint);
                }
                i++;
            }
        }

        float currentPos;
        // On the last page the end offset is used so that progress reaches 100%; elsewhere the
        // page start is used, so startOffset 500 in a 2000-byte file gives 25.0%.
        if (endOffset == fileLength) {
            currentPos = (float) (endOffset * 1.0 / fileLength);
        } else {
            currentPos = (float) (startOffset * 1.0 / fileLength);
        }
        String perValue = String.valueOf(currentPos * 100);
        // The text is cut, not rounded, after one decimal, so 12.3456 becomes "12.3%".
        if (perValue.equals("0") || perValue.indexOf(".") == -1) {
            if (perValue.equals("0")) {
                perValue = "0.0%";
            } else {
                perValue = perValue + ".0%";
            }
        } else {
            perValue = perValue.substring(0, perValue.indexOf(".") + 2) + "%";
        }
        if(TextUtils.equals("NaN.0%", perValue)){
            System.out.println("jdoe perValue="+perValue);
        }
        // Only the whole-number part is stored, so "12.3%" makes getPercent return 12.
        percent = (int) parsePercent(perValue);
        // The x position is fixed from the width of "99.9%", so the label does not move as its
        // digits change.
        int width = (int) infoPaint.measureText("99.9%");

        canvas.drawText(perValue, screenWidth - width - infoMargin, screenHeight - infoMargin, infoPaint);
        canvas.drawText(title, infoMargin, AppUtils.dpToPx(15f), infoPaint);
        SimpleDateFormat dffront = new SimpleDateFormat("HH:mm");

        //当前时间
        Date d1 = new Date(System.currentTimeMillis());

        // The clock sits to the right of the battery icon: with an icon 30 pixels wide and
        // infoMargin 20, it starts at x 60.
        canvas.drawText(
                dffront.format(d1),
                (float) (batteryIcon1Day.getWidth() + infoMargin * 1.5),
                screenHeight - infoMargin,
                infoPaint);
        int percents = BatteryStatusReceiver.getBatteryLevel();
        // The level comes from BatteryStatusReceiver; the fill bitmap is narrowed to that share of
        // batteryIconWidth and drawn over the frame at the same corner.
        scaleBatteryIcon(percents);
        canvas.drawBitmap(batteryIcon1, infoMargin, screenHeight - batteryIcon1Day.getHeight() - infoMargin, null);
        canvas.drawBitmap(batteryIcon2, infoMargin, screenHeight - batteryIcon2Day.getHeight() - infoMargin, null);
    }

    /**
     * Parses the text before the last character as a number; null, text without "%", or text that
     * does not parse gives 0.
     */
    private static double parsePercent(String percent) {
        Double dPercent = 0d;
        if (percent != null && percent.contains("%")) {
            try {
                dPercent = Double
                        .valueOf(percent.substring(0, percent.length() - 1));
            } catch (NumberFormatException e) {
                // 文件长度为0时进度为"NaN.0%"，按0处理
                dPercent = 0d;
            }
        }
        return dPercent;
    }

    /**
     * Frees the old background first. When mode is false, the raw resource is decoded as RGB_565
     * and scaled to the screen unless it already matches. When mode is true, resourceId is not
     * used and the night background color fills a screen-size bitmap.
     */
    public void loadBackground(int resourceId, boolean mode) {
        recycleBackground();
        if (!mode) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            InputStream stream = context.getResources().openRawResource(resourceId);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            try {
                stream.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
            if (bitmap.getWidth() == screenWidth && bitmap.getHeight() == screenHeight) {
                background = bitmap;
            } else {
                background = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
            }
        } else {
            Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.ebook_text_night_bg_color));
            background = drawableToBitmap(drawable);
        }
    }

    /**
     * Once the field is cleared, draw fills the screen with backgroundColor until a new background
     * is loaded.
     */
    public void recycleBackground() {
        if (background != null && !background.isRecycled()) {
            background.recycle();
            background = null;
        }
    }

    public boolean isAtStart() {
        return reachedStart;
    }

    public boolean isAtEnd() {
        return reachedEnd;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Both offsets jump to offset, but lines still holds the current page, so draw shows it until
     * nextPage or previousPage rebuilds lines.
     */
    public void setPosition(int offset) {
        endOffset = offset;
        startOffset = offset;
    }

    public int getFileLength() {
        return fileLength;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Level 2 keeps the base size, and each step adds fontStep: base 48 and step 4 at level 4 give
     * 56 pixels. linesPerPage is recomputed, but the current lines are not rewrapped.
     */
    public void setTextSize(int size) {
        textSize = context.getResources().getDimensionPixelSize(R.dimen.unknown_source_step_text);
        textSize = textSize + (size - 2) * fontStep;
        textPaint.setTextSize(textSize);
        float height = textSize + lineSpacing;
        linesPerPage = (int) (contentHeight / height);
    }

    /**
     * 设置行间距（1.5倍、2倍）
     */
    public void setLineSpacing(int level) {
        // Levels 0 to 3 scale the base spacing by 0.5, 1, 1.5 or 2, and any other level leaves the
        // factor at 0, giving zero spacing; with base 20, level 2 gives 30 pixels.
        float coeff = 0;
        switch (level) {
            case 0:
                coeff = 0.5f;
                break;
            case 1:
                coeff = 1f;
                break;
            case 2:
                coeff = 1.5f;
                break;
            case 3:
                coeff = 2f;
                break;
            default:
                break;
        }
        lineSpacing = context.getResources().getDimensionPixelSize(R.dimen.ebook_reader_spaceline_size);
        lineSpacing = (int) (lineSpacing * coeff);
        float height = textSize + lineSpacing;
        linesPerPage = (int) (contentHeight / height);
    }

    private void scaleBatteryIcon(int level) {
        // The width is the level's percent of the full icon width, so a 40-pixel icon at 55 gives
        // 22. When that rounds down to 0, as at level 2 on a 40-pixel icon, the previous fill
        // bitmap is kept.
        int iconWidth = (batteryIconWidth * level) / 100;
        if (iconWidth > 0 && batteryIconHeight > 0) {
            batteryIcon2 = Bitmap.createScaledBitmap(batteryIcon2, iconWidth, batteryIconHeight, true);
        }
    }

    /**
     * 设置阅读模式（日间模式、夜间模式）
     * @param mode
     */
    public void setNightMode(boolean mode) {
        // Swaps the background, the text and info colors and the battery bitmaps together;
        // batteryIcon1 and batteryIcon2 are assigned only here.
        if (mode) {
            loadBackground(R.raw.ebook_bg_night, mode);
            textPaint.setColor(context.getResources().getColor(nightTextColor));
            infoPaint.setColor(context.getResources().getColor(nightTextColor));
            batteryIcon2 = batteryIcon2Night;
            batteryIcon1 = batteryIcon1Night;
        } else {
            loadBackground(R.raw.ebook_bg_reader, mode);
            textPaint.setColor(context.getResources().getColor(normalTextColor));
            infoPaint.setColor(context.getResources().getColor(bottomTextColor));
            batteryIcon1 = batteryIcon1Day;
            batteryIcon2 = batteryIcon2Day;
        }
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap always has the screen size, and the drawable fills it. It is RGB_565 only
        // when the drawable reports itself opaque, otherwise ARGB_8888.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, screenWidth, screenHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}

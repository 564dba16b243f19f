/*
 * Reads the whole PDF once, when the renderer is built, and keeps each page's width and height in
 * points, in page order; getPageCount and openPage only use that list. A page made by openPage
 * gets its size in its own shadow constructor by looking up the renderer's shadow with the page
 * index, so the list must be filled before any page opens. close releases the file descriptor
 * only; pages hold nothing to release.
 */
package com.pelvaria.ares;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's PDF renderer, which has no PDF engine under Robolectric. It reads
 * the pages of a plain (uncompressed) PDF file: each page object and its MediaBox, or the page
 * tree's box when the page has none, in points as the platform gives them. Rendering draws no
 * page content, so pages come out blank at their true size.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
    /**
     * The match is lazy, so each body ends at the first endobj after its header, and objects are
     * found one after another.
     */
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    /**
     * The lookahead keeps /Pages, the type of the page tree's nodes, from counting as a page.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    /**
     * One {width, height} pair per page object, in file order; that order gives the index that
     * openPage and ShadowPage use.
     */
    private final List<int[]> pageSizes = new ArrayList<int[]>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        this.input = input;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        // Reads until the end of the stream (-1), so the full file is held before parsing begins.
        for (int n; (n = in.read(buffer)) > 0; )
            data.write(buffer, 0, n);
        // ISO-8859-1 maps each byte to one character, so binary streams in the file decode without
        // error.
        String text = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
            throw new IOException("not a PDF document");

        // The fallback box is the first MediaBox anywhere in the file, used for pages whose own
        // object has none.
        Matcher treeBox = BOX.matcher(text);
        boolean hasTreeBox = treeBox.find();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (!PAGE.matcher(body).find())
                continue;
            Matcher box = BOX.matcher(body);
            if (!box.find())
                box = hasTreeBox ? treeBox : null;
            if (box == null)
                throw new IOException("page without a MediaBox");
            // The size is upper-right minus lower-left, rounded: [0 0 595.28 841.89] gives 595 by
            // 842.
            int width = (int) Math.round(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            int height = (int) Math.round(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
            pageSizes.add(new int[]{width, height});
        }
        if (pageSizes.isEmpty())
            throw new IOException("no pages in the PDF document");
    }

    @Implementation
    protected int getPageCount()
    {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        if (index < 0 || index >= pageSizes.size())
            throw new IllegalArgumentException("Invalid page index");
        // Builds a real Page through its constructor, which ShadowPage intercepts to take its
        // size.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class},
                new Object[]{realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException
    {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index)
        {
            // The index was already checked against pageSizes in openPage.
            int[] size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
            width = size[0];
            height = size[1];
        }

        @Implementation
        protected int getWidth()
        {
            return width;
        }

        @Implementation
        protected int getHeight()
        {
            return height;
        }

        /**
         * Leaves the destination bitmap as the caller made it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        {
        }

        @Implementation
        protected void close()
        {
        }
    }
}

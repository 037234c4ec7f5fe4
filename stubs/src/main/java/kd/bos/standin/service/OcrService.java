/*
 * Host stand-in: the OCR service ("ai"/"cvp" OcrService). It "recognises" the text that the PNG image carries
 * in its own text chunks (as the PNG metadata lists them: iTXt, tEXt, zTXt, each kind in file order): a chunk
 * with keyword "ocr-text" is a plain-text block (lines), a chunk with keyword "ocr-table" is a table whose rows
 * are lines and whose cells are split by "|".
 * The answer is the service's JSON: errorCode 0 with data[0].pageData, or a nonzero errorCode when the image
 * cannot be read or carries no text.
 */
package kd.bos.standin.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson.JSON;

public class OcrService {

    public static final String TEXT_KEY = "ocr-text";
    public static final String TABLE_KEY = "ocr-table";

    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("requestId", UUID.randomUUID().toString());
        List<Map<String, Object>> pageData;
        try {
            pageData = read(Base64.getDecoder().decode(imageData.substring(imageData.indexOf(',') + 1)));
        } catch (Exception e) {
            result.put("errorCode", 1001);
            result.put("description", "image cannot be read: " + e.getMessage());
            return JSON.toJSONString(result);
        }
        if (pageData.isEmpty()) {
            result.put("errorCode", 1002);
            result.put("description", "no text recognised in the image");
            return JSON.toJSONString(result);
        }
        result.put("errorCode", 0);
        result.put("description", "success");
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageData", pageData);
        result.put("data", Collections.singletonList(page));
        return JSON.toJSONString(result);
    }

    /** Writes a small PNG carrying the given {keyword, text} pairs as UTF-8 iTXt chunks, in order. */
    public static void writeImage(File file, String[][] chunks) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        IIOMetadataNode itxt = new IIOMetadataNode("iTXt");
        for (String[] chunk : chunks) {
            IIOMetadataNode entry = new IIOMetadataNode("iTXtEntry");
            entry.setAttribute("keyword", chunk[0]);
            entry.setAttribute("compressionFlag", "FALSE");
            entry.setAttribute("compressionMethod", "0");
            entry.setAttribute("languageTag", "");
            entry.setAttribute("translatedKeyword", "");
            entry.setAttribute("text", chunk[1]);
            itxt.appendChild(entry);
        }
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(itxt);
        meta.mergeTree("javax_imageio_png_1.0", root);
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, meta));
        } finally {
            writer.dispose();
        }
    }

    private static List<Map<String, Object>> read(byte[] png) throws Exception {
        List<Map<String, Object>> blocks = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("not an image");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            Node root = reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            for (Node kind = root.getFirstChild(); kind != null; kind = kind.getNextSibling()) {
                for (Node n = kind.getFirstChild(); n != null; n = n.getNextSibling()) {
                    Element e = (Element) n;
                    String text = e.hasAttribute("text") ? e.getAttribute("text") : e.getAttribute("value");
                    if (TEXT_KEY.equals(e.getAttribute("keyword"))) {
                        Map<String, Object> block = new LinkedHashMap<>();
                        block.put("objectType", "plain text");
                        block.put("combinedText", text);
                        blocks.add(block);
                    } else if (TABLE_KEY.equals(e.getAttribute("keyword"))) {
                        blocks.add(table(text));
                    }
                }
            }
            reader.dispose();
        }
        return blocks;
    }

    private static Map<String, Object> table(String text) {
        List<Map<String, Object>> cells = new ArrayList<>();
        String[] rows = text.split("\\n");
        for (int r = 0; r < rows.length; r++) {
            String[] cols = rows[r].split("\\|");
            for (int c = 0; c < cols.length; c++) {
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("combinedText", cols[c].trim());
                cell.put("startRows", r);
                cell.put("endRows", r);
                cell.put("startCols", c);
                cell.put("endCols", c);
                cells.add(cell);
            }
        }
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("objectType", "table with line");
        block.put("cells", cells);
        return block;
    }
}

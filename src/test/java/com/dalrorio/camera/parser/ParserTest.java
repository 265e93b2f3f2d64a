/*
 * Feeds fixed XML strings as UTF-8 byte streams through FileListParser and CommandParser and
 * checks the parsed fields. Each parser is exercised on an input stream alone, with no camera
 * attached.
 */
package com.dalrorio.camera.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Novatek camera's XML replies: the remote gallery's listing (J15) and a command's result. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void fileListGivesEachFileInOrder() throws Exception {
        // Each file sits in its own ALLFile element, so the parser must gather File entries across
        // sibling elements, not from one container.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><LIST>"
                + "<ALLFile><File><NAME>IMG_0001.JPG</NAME><FPATH>A:\\DCIM\\IMG_0001.JPG</FPATH>"
                + "<SIZE>1024</SIZE><TIMECODE>1</TIMECODE><TIME>2026/01/01 10:00:00</TIME><ATTR>32</ATTR></File></ALLFile>"
                + "<ALLFile><File><NAME>MOV_0002.MP4</NAME><FPATH>A:\\DCIM\\MOV_0002.MP4</FPATH>"
                + "<SIZE>2048</SIZE><TIMECODE>2</TIMECODE><TIME>2026/01/01 10:01:00</TIME><ATTR>32</ATTR></File></ALLFile>"
                + "</LIST>";
        List<FileListParser.FileEntry> files = new FileListParser().parse(stream(xml));
        assertEquals(2, files.size());
        assertEquals("IMG_0001.JPG", files.get(0).getName());
        assertEquals("MOV_0002.MP4", files.get(1).getName());
    }

    @Test
    public void commandReplyGivesStatusAndValueOfFirstFunction() throws Exception {
        // There are two Function elements, and the second has Status -1 and no Value; the expected
        // result shows that the parser keeps the first one and ignores the rest.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<Function><Cmd>3014</Cmd><Status>0</Status><Value>7</Value></Function>"
                + "<Function><Cmd>1</Cmd><Status>-1</Status></Function>";
        CommandParser.Command command = new CommandParser().parse(stream(xml));
        assertEquals("0", command.getStatus());
        assertEquals("7", command.getValue());
    }

    /**
     * Encodes with UTF-8 explicitly, matching the encoding the XML declaration names.
     */
    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}

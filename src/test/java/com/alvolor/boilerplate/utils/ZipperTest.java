/*
 * Packs one file and one folder with Zipper under a password and a comment, then reopens the
 * archive with zip4j. It checks that the comment is stored as given and that the archive is
 * encrypted. A wrong password must make extraction throw, and the right one must restore both
 * entries. Runs on plain JUnit with a temporary folder, without Robolectric.
 */
package com.alvolor.boilerplate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packEncryptsFilesAndFoldersThatOnlyThePasswordOpens() throws Exception {
        File file = tmp.newFile("prefs.xml");
        Files.write(file.toPath(), "<map/>".getBytes("UTF-8"));
        File folder = tmp.newFolder("My_Works");
        Files.write(new File(folder, "1.png").toPath(), new byte[]{1, 2, 3});
        File zip = new File(tmp.getRoot(), "export.mtmbak");

        // Arguments: the files to pack, the folders to pack, then the archive comment.
        new Zipper(zip, "MALAYALAM").pack(new ArrayList<>(Arrays.asList(file)),
                new ArrayList<>(Arrays.asList(folder)), "eyJ0cyI6MX0=");

        ZipFile read = new ZipFile(zip);
        assertEquals("eyJ0cyI6MX0=", read.getComment());
        assertTrue(read.isEncrypted());
        File out = tmp.newFolder("out");
        try {
            read.setPassword("WRONG");
            read.extractAll(out.getPath());
            fail("a wrong password must not open the backup");
        } catch (ZipException expected) {
        }
        // Reopened, so the right password is tried on a new reader.
        read = new ZipFile(zip);
        read.setPassword("MALAYALAM");
        read.extractAll(out.getPath());
        assertEquals("<map/>", new String(Files.readAllBytes(new File(out, "prefs.xml").toPath()), "UTF-8"));
        // The folder's name stays as the path prefix of its entries: My_Works/1.png keeps its 3
        // bytes.
        assertEquals(3, new File(out, "My_Works/1.png").length());
    }
}

package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class BrowseTest extends AppTestBase {
    @Test
    public void startListsExternalStorageFoldersFirst() throws Exception {
        write("b.txt", "b");
        new File(SDCARD, "zdir").mkdir();
        write("a.txt", "a");
        start();
        assertEquals(Arrays.asList("zdir", "a.txt", "b.txt"), listed());
    }
}

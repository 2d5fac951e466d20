import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class StoreRulesTest {
    static DataInputStream stream(String text) {
        return new DataInputStream(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    void getAttributeReadsPlainAndQuotedValues() {
        assertEquals("5", StoreUtil.getAttribute("c=5", "c"));
        assertEquals("7", StoreUtil.getAttribute("c=7 t=x", "c"));
        assertEquals("a b", StoreUtil.getAttribute("t=\"a b\" c=7", "t"));
        assertEquals("7", StoreUtil.getAttribute("t=\"a b\" c=7", "c"));
        assertNull(StoreUtil.getAttribute("t=1", "c"));
        assertNull(StoreUtil.getAttribute(null, "c"));
    }

    @Test
    void indexOfTripleCountsCellsAndMapsMissingToZero() {
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "and"));
        assertEquals(44, StoreUtil.indexOfTriple(App.codeList, "rus"));
        assertEquals(51, StoreUtil.indexOfTriple(App.codeList, "zoo"));
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "xyz"));
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "nda"));
    }

    @Test
    void categoriesAreCountedAndSortedByIndex() throws Exception {
        Emulator.start();
        CameraList.importList(stream("a\nA\nzoo\nb\nB\nusa\nc\nC\nrus\nd\nD\nand\ne\nE\nrus\n#end\n"));
        CameraList[] entries = CameraList.loadAll();
        assertEquals(6, entries.length);
        assertNull(entries[0]);
        assertNull(entries[1]);
        String[] attrs = {"c=0", "c=44", "c=49", "c=51"};
        String[] counts = {"1", "2", "1", "1"};
        for (int i = 0; i < attrs.length; ++i) {
            assertEquals(attrs[i], entries[i + 2].attrs);
            assertEquals(counts[i], entries[i + 2].id);
            assertEquals(App.categoryLabels[Integer.parseInt(attrs[i].substring(2))], entries[i + 2].title);
        }
    }
}

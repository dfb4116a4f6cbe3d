package com.evtator.plsy.reader.sdk.common;

import com.calvaria.devices.CardFile;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The decoders' rules: card types, codes, layouts, SAM id text, added address. */
public class CommonTest {
    /**
     * 1284 bytes: the prefix 1,0,4,0, the card's text in bytes 4 to 259, and zeros for the 1024
     * bytes from offset 260 on.
     */
    private static byte[] raw(CardFile card) {
        return ByteBuffer.allocate(1284).put(new byte[]{1, 0, 4, 0}).put(card.baseText()).array();
    }

    /**
     * Pairs are key then value; an odd count reads past the end of the array.
     */
    private static Info.IDCardInfo decode(String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return Common.DecodeBaseMsg(raw(new CardFile(fields)));
    }

    @Test
    public void cardTypeComesFromBytes248To249() {
        assertEquals('C', decode("type", "resident").cardType);
        assertEquals('J', decode("type", "J").cardType);
        assertEquals('I', decode("type", "I").cardType);
        assertEquals('Y', decode("type", "Y").cardType);
    }

    @Test
    public void genderAndNationCodes() {
        Info.IDCardInfo a = decode("gender", "1", "nation", "01");
        assertEquals("男", a.gender);
        assertEquals("汉", a.nation);
        Info.IDCardInfo b = decode("gender", "2", "nation", "56");
        assertEquals("女", b.gender);
        assertEquals("基诺", b.nation);
        // Unmapped codes come back as their raw text.
        Info.IDCardInfo c = decode("gender", "9", "nation", "99");
        assertEquals("9", c.gender);
        assertEquals("99", c.nation);
    }

    @Test
    public void jAndILayouts() throws Exception {
        Info.IDCardInfo j = Common.DecodeBaseMsg(raw(CardFile.load(Paths.get("example/cards/hk-resident-J.card"))));
        assertEquals("02", j.nation);
        assertEquals("810000198506120013", j.id);
        assertEquals("深圳市公安局", j.agency);
        assertEquals("20240801", j.endDate);
        Info.IDCardInfo i = Common.DecodeBaseMsg(raw(CardFile.load(Paths.get("example/cards/permanent-resident-I.card"))));
        assertEquals("SMITH, JOHN", i.englishName);
        assertEquals("史密斯", i.name);
        assertEquals("USA110090302001", i.id);
        assertEquals("USA", i.agencyCode);
        assertEquals("19900302", i.birthday);
        assertEquals("1100", i.agency);
        assertEquals("20270101", i.endDate);
    }

    @Test
    public void fingerprintDataAndShortData() {
        // 2310 = 6 prefix bytes + 256 text + 1024 photo + 1024 fingerprint.
        byte[] fp = ByteBuffer.allocate(2310).put(new byte[]{1, 0, 4, 0, 4, 0})
                .put(new CardFile(Map.of("name", "甲")).baseText()).array();
        assertEquals("甲", Common.DecodeBaseFPMsg(fp).name);
        // Six bytes, too short for any text, decode to null, and so does an all-zero buffer of
        // full size.
        assertNull(Common.DecodeBaseMsg(new byte[]{1, 0, 4, 0, 0, 0}));
        assertNull(Common.DecodeBaseMsg(new byte[1284]));
    }

    @Test
    public void samIdNumbersAreUnsigned() {
        // The 16 bytes of FF read as two 2-byte and three 4-byte unsigned numbers: 65535 twice,
        // then 4294967295 three times.
        byte[] id = new byte[16];
        Arrays.fill(id, (byte) 0xFF);
        Info.SAMIDInfo info = new Info.SAMIDInfo();
        assertEquals(0, Common.parseSAMID(info, id));
        assertEquals("65535.65535-4294967295-4294967295-4294967295", info.samID);
    }

    @Test
    public void addedAddressesSkipBlankRecords() {
        // The addresses sit at offsets 2 and 142, 70 bytes each, leaving the 70-byte spans at 72
        // and 212 zero.
        byte[] data = new byte[282];
        data[0] = 1;
        data[1] = 24;
        System.arraycopy(new CardFile(Map.of("addedAddress", "甲地")).addedAddress(), 0, data, 2, 70);
        System.arraycopy(new CardFile(Map.of("addedAddress", "乙地")).addedAddress(), 0, data, 142, 70);
        Info.MoreAddrInfo info = new Info.MoreAddrInfo();
        // Only the two filled records come back, and a length of 300 gets the data-length error.
        assertEquals(0, Common.parseMoreAddrInfo(info, data, 280));
        assertArrayEquals(new String[]{"甲地", "乙地"}, info.addresses);
        assertEquals(ErrorCode.ErrCodeCommon_E_DataLen, Common.parseMoreAddrInfo(info, data, 300));
    }
}

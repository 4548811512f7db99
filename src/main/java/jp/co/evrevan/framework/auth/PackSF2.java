/*
 * Packs named byte entries into one binary image and parses such an image back. The addFile
 * overloads fill the parallel files and datas arrays, PutFiles writes them out, and parsePackdata
 * rebuilds both arrays from such bytes. The image is laid out as a 16-byte tag block XORed with
 * the header key, a 16-byte little-endian header, a table of 4-byte sizes, zero-terminated names
 * and then the contents. In secure mode the total size is stored bit-inverted, and every byte
 * after the header goes through a byte permutation seeded by the entry count. The reader undoes
 * the permutation with baTable, so that table must be rebuilt whenever the number of entries
 * changes.
 */
package jp.co.evrevan.framework.auth;

/**
 * ダウンロードするファイルやリソースをセキュアにパックするクラス。
 */
class PackSF2
{
    /** セグメントヘッダ用のキー */
    private String packsf2_header_key;

    /**
     * PackSF2.
     * @param   packsf2_header_key  パックファイル用の鍵、
     * @param   g_secure_flg  セキュリティフラグ
     */
    public PackSF2(String packsf2_header_key, boolean g_secure_flg)
    {
        this.packsf2_header_key = packsf2_header_key;
        this.g_secure_flg = g_secure_flg;
    }

    /**
     * PackSF2.
     * @param   packsf2_header_key  パックファイル用の鍵、
     */
    public PackSF2(String packsf2_header_key)
    {
        // Defaults to secure mode, so PutFiles scrambles the body unless the two-argument
        // constructor passes false.
        this(packsf2_header_key, true);
    }

    /** PackSF2 のヘッダサイズ */
    private static final int PACKSF2_HEADSIZE = 16;
    /**
     * The seven-byte tag that starts every image once the tag block is XORed with the header key;
     * isPackSf2 compares the decoded first bytes against it.
     */
    private static final String PACKSF2_VERSION = "PackSF2";
    /**
     * files and datas are parallel arrays: index i in one belongs to index i in the other, and
     * both grow together by one slot for each new name.
     */
    private String[] files = new String[0];
    private byte[][] datas = new byte[0][];
    /**
     * When true, PutFiles stores the inverted total size and permutes every byte from offset 32 to
     * the end.
     */
    public boolean g_secure_flg; // 多重セキュリティ

    /**
     * Booleans are stored as one-character text, and getPackDataBool is true only for an exact
     * "1".
     */
    private static final byte[] BYTE_TRUE = "1".getBytes();
    private static final byte[] BYTE_FALSE = "0".getBytes();

    public final void addFileLong(String filename, long value)
    {
        // Stored as decimal text, so 42 becomes the two bytes of "42", and getPackDataLong parses
        // it back.
        String s = Long.toString(value);
        addFile(filename, s);
    }

    public final void addFile(String filename, String content)
    {
        addFile(filename, Utility.str2byte(content));
    }

    public final void addFile(String filename, int value)
    {
        // Stored as four little-endian bytes, which getPackDataInt reads back.
        addFile(filename, Utility.int2byte_l(value));
    }

    public final void addFile(String filename, boolean b)
    {
        addFile(filename, b ? BYTE_TRUE : BYTE_FALSE);
    }

    /**
     * ファイル追加。
     * @param   filename    ファイル名
     * @param   data    ファイルコンテンツ。
     */
    public final synchronized void addFile(String filename, byte[] data)
    {
        int flen = files.length;
        for (int i = 0; i < flen; i++) {
            // An existing name keeps its slot and only its data is replaced, so entry order is
            // unchanged.
            if (files[i].equals(filename)) {
                datas[i] = data;
                baTable = null;
                return;
            }
        }
        // A new name copies both arrays into arrays one slot longer and goes at the end, so
        // PutFiles writes entries in insertion order.
        String[] tmpStrings = new String[files.length + 1];
        byte[][] tmpDatas = new byte[datas.length + 1][];
        System.arraycopy(files, 0, tmpStrings, 0, files.length);
        System.arraycopy(datas, 0, tmpDatas, 0, datas.length);
        tmpStrings[tmpStrings.length - 1] = filename;
        tmpDatas[tmpDatas.length - 1] = data;
        files = tmpStrings;
        datas = tmpDatas;

        // The entry count changed, and the cached decode table depends on it.
        baTable = null;
    }

    /**
     * ヘッダ部分をヘッダ用キーでXORする。
     */
    private final void keyPack(byte[] data)
    {
        // PackKeyを使って暗号化
        byte[] key = Utility.str2byte(packsf2_header_key);
        // The key is reused cyclically: with a three-byte key, header byte i is XORed with key[i %
        // 3].
        int keyIndex = 0;
        for (int i = 0; i < PACKSF2_HEADSIZE; i++) {
            data[i] = (byte) (data[i] ^ key[keyIndex]);

            // 値の範囲を超えたらループ
            if (keyIndex >= (key.length - 1)) {
                keyIndex = 0;
            }
            else {
                ++keyIndex;
            }
            // Stops early when data is shorter than the 16-byte block, which lets isPackSf2 pass
            // only a seven-byte array. XORing twice restores the bytes, so this routine both
            // encodes and decodes.
            if (i >= (data.length - 1)) {
                break;
            }
        }
    }

    /**
     * PackSF2形式のファイルリソースかどうかチェックする。
     */
    final boolean isPackSf2(byte[] packdata)
    {
        // 7バイトだけ…
        final byte[] fileTag = new byte[PACKSF2_VERSION.length()];

        // Only the tag length is copied; input shorter than seven bytes makes arraycopy throw,
        // which parsePackdata catches.
        System.arraycopy(packdata, 0, fileTag, 0, fileTag.length);
        // ヘッダーを逆変換(keyPackは単純なXOR暗号なのでこの処理でいい)
        keyPack(fileTag);

        String strTag = new String(fileTag);

        if (!strTag.equals(PACKSF2_VERSION)) {
            return false;
        }
        return true;
    }

    /**
     * 登録されたファイルをPackSF2形式のバイト列にまとめる。
     */
    public final byte[] PutFiles()
    {
        // The first pass only measures, skipping null entries, and adds one byte per name for its
        // zero terminator. Example: "a" with 3 bytes and "bc" with 5 bytes give filecnt 2,
        // nameSize 5, dataSize 8 and namelenSize 8.
        int filecnt = 0;
        int nameSize = 0;
        int dataSize = 0;
        for (int i = 0; i < files.length; i++) {
            if (datas[i] != null) {
                ++filecnt;
                nameSize += Utility.str2byte(files[i]).length + 1;
                dataSize += datas[i].length;
            }
        }
        int namelenSize = filecnt * 4; // len
        // Continuing the example, chunksize is 16+8+5+8 = 37.
        int chunksize =
                PACKSF2_HEADSIZE /* header */
                        + namelenSize /* filesize data */
                        + nameSize
                        + dataSize; // content data
        // The tag block is not counted in chunksize, hence the extra 16: 53 bytes in the example.
        byte[] ret = new byte[PACKSF2_HEADSIZE + chunksize];

        // Names follow the tag block, the header and the size table: 16+16+8 = 40 in the example,
        // and data starts at 45.
        int tagpointer = PACKSF2_HEADSIZE + 16 + namelenSize;
        int datapointer = tagpointer + nameSize;

        // packSF2タグ設定
        System.arraycopy(
                Utility.str2byte(PACKSF2_VERSION),
                0,
                ret,
                0,
                Utility.str2byte(PACKSF2_VERSION).length);
        // The XOR covers all 16 tag-block bytes, so bytes 7 to 15 end up holding key bytes.
        keyPack(ret);

        if (true == g_secure_flg) {
            // XOR with all ones is a bitwise NOT: 37 becomes -38, whose top bit _parsePackdata
            // tests to detect secure mode.
            chunksize ^= 0xffffffff;
        }
        int namelen_offset = PACKSF2_HEADSIZE + 16; // ここからファイルサイズ一覧の位置
        // The two offsets are stored relative to the header start at 16: 24 and 29 in the example.
        System.arraycopy(Utility.int2byte_l(chunksize), 0, ret, PACKSF2_HEADSIZE, 4); // データ全体のサイズ(offsetはヘッダ開始地点)
        System.arraycopy(Utility.int2byte_l(filecnt), 0, ret, PACKSF2_HEADSIZE + 4, 4); // ファイル数(offsetはヘッダ開始地点)
        System.arraycopy(
                Utility.int2byte_l(tagpointer - PACKSF2_HEADSIZE),
                0,
                ret,
                PACKSF2_HEADSIZE + 8,
                4); // Namelist開始位置(offsetはヘッダ開始地点)
        System.arraycopy(
                Utility.int2byte_l(datapointer - PACKSF2_HEADSIZE),
                0,
                ret,
                PACKSF2_HEADSIZE + 12,
                4); // DATA(filedata)開始位置(offsetはヘッダ開始地点)

        // The second pass uses the same order and the same null skipping as the sizing pass, so
        // the three pointers end exactly at ret.length.
        for (int i = 0; i < files.length; i++) {
            if (datas[i] == null) {
                continue;
            }
            // ファイル数分, ファイルサイズ(int)
            System.arraycopy(
                    Utility.int2byte_l(datas[i].length),
                    0,
                    ret,
                    namelen_offset,
                    4);
            namelen_offset += 4;

            // ファイル数分, ファイル名(byte[name_len])
            byte[] nameStr = Utility.str2byte(files[i]);
            System.arraycopy(nameStr, 0, ret, tagpointer, nameStr.length);
            // The +1 skips one byte that stays zero from allocation and acts as the name
            // terminator.
            tagpointer += nameStr.length + 1;

            // ファイル数分, ファイル中身(byte[])
            System.arraycopy(
                    datas[i],
                    0,
                    ret,
                    datapointer,
                    datas[i].length);
            datapointer += datas[i].length;
        }

        // ~chunksize restores the original size, and minus 16 leaves the size table, names and
        // data: 21 bytes from offset 32 to 53 in the example.
        if (true == g_secure_flg) {
            SecurityChange(
                    ret,
                    PACKSF2_HEADSIZE + 16,
                    ~chunksize - 16,
                    filecnt);
        }
        return ret;
    }

    /**
     * Builds a 256-entry permutation by walking a ring of slots and placing 1 to 255, each a fixed
     * number of free slots further on. This method applies the inverse table ba[1];
     * ChangeSecureData applies the forward table and so undoes it.
     */
    private final void SecurityChange(byte[] buff, int pos, int len, int filecnt)
    {
        int i;
        int fp;
        int step;
        int key;

        int[][] ba = new int[2][256];

        // The step comes from the low five bits of the count, and values below 3 are raised by 10:
        // filecnt 0 gives 10, 1 gives 11, 5 gives 5 and 33 gives 11.
        key = filecnt & 0x1f;
        if (key < 3) {
            key += 10;
        }
        step = key;
        for (i = 0; i < 256; i++) {
            ba[0][i] = -1;
        }
        fp = 0;
        // Slot 0 keeps 0, so zero bytes stay zero; this keeps name terminators recognisable before
        // decoding in _parsePackdata.
        ba[0][0] = 0;
        for (i = 1; i < 256; i++) {
            key = step;
            // Only empty slots are counted. With step 10, value 1 lands at slot 10 and value 2 at
            // slot 20. Each value takes a distinct free slot, so the result is a permutation.
            while (key > 0) {
                fp++;
                fp &= 255;
                if (ba[0][fp] == -1) {
                    key--;
                }
            }
            ba[0][fp] = i;
        }
        for (i = 0; i < 256; i++) {
            // Inverts the table: ba[1][value] gives the slot where that value was placed.
            ba[1][ba[0][i]] = i;
        }
        for (i = 0; i < len; i++) {
            buff[pos + i] = (byte) ba[1][buff[pos + i] & 0xff];
        }
    }

    /**
     * パックデータを読み込み、ファイル配列に展開する。
     * @return  分析に成功した場合true
     */
    public final boolean parsePackdata(byte[] mergeData)
    {
        // ここで片っ端から参照してデータを読み出す
        try {
            // Any exception from malformed or short input is logged and reported as false; the
            // arrays keep whatever was read before the failure.
            return _parsePackdata(mergeData);
        }
        catch (Exception e) {
            Debug.logException(e);
        }
        return false;
    }

    private final boolean _parsePackdata(byte[] mergeData)
    {
        // Cleared first, so earlier content is lost even when the input is rejected.
        files = new String[0];
        datas = new byte[0][];

        if ((mergeData == null) || (mergeData.length == 0)) {
            return false;
        }

        if (!isPackSf2(mergeData)) {
            return false;
        }

        boolean is_secure = false;
        // The top bit of the stored size marks secure mode, decided by the data and not by this
        // instance's g_secure_flg.
        if ((Utility.byte2int_l(mergeData, PACKSF2_HEADSIZE) & 0x80000000) == 0x80000000) {
            is_secure = true;
        }

        int filecnt = Utility.byte2int_l(mergeData, PACKSF2_HEADSIZE + 4);
        int namelist_offset = Utility.byte2int_l(mergeData, PACKSF2_HEADSIZE + 8) + PACKSF2_HEADSIZE; // namelist開始アドレス
        int data_offset = Utility.byte2int_l(mergeData, PACKSF2_HEADSIZE + 12) + PACKSF2_HEADSIZE; // data開始アドレス
        // The name region ends where data begins, which bounds the name buffer.
        final int namelist_end = data_offset; // namelist終了アドレス

        files = new String[filecnt];
        datas = new byte[filecnt][];
        // 変換テーブルはファイル数に依存するので作り直す
        baTable = null;

        int size_offset = PACKSF2_HEADSIZE + 16;

        // ファイル分繰り返し
        for (int s = 0; s < filecnt; s++) {
            int size = 0;

            // In secure mode each size is permuted, so its four bytes are decoded before being
            // assembled.
            if (is_secure) {
                size = Utility.byte2int_l(
                        ChangeSecureData(mergeData, size_offset, 4),
                        0);
            }
            else {
                size = Utility.byte2int_l(mergeData, size_offset);
            }

            datas[s] = new byte[size];

            // ファイル名抜き出し
            // NameList分のループ
            byte[] b_name = new byte[namelist_end - namelist_offset];
            byte b_get;
            int name_size = 0;
            // The terminator is tested on the raw byte; this also works in secure mode because
            // zero maps to zero.
            while ((b_get = mergeData[namelist_offset]) != 0) {
                if (is_secure) {
                    b_get = ChangeSecureData(b_get);
                }
                b_name[name_size] = b_get;
                name_size++;
                namelist_offset++;

                // Stops if a name would fill the whole remaining name region.
                if (name_size >= b_name.length) {
                    Debug.log("b_name buf over");
                    break;
                }
            }
            // ファイル名結合
            String fname = new String(b_name, 0, name_size);
            files[s] = fname; // ファイル名作成

            // ファイル実体抜き出し
            if (is_secure) {
                byte[] b = ChangeSecureData(
                        mergeData,
                        data_offset,
                        datas[s].length);
                System.arraycopy(b, 0, datas[s], 0, datas[s].length);
            }
            else {
                System.arraycopy(
                        mergeData,
                        data_offset,
                        datas[s],
                        0,
                        datas[s].length);
            }
            // Steps past the zero terminator to the next name.
            namelist_offset++;
            size_offset += 4;
            data_offset += datas[s].length;
        }
        return true;
    }

    /**
     * @param   filename    ファイル名。
     * @return  無い場合は-1.
     */
    public final int getPackDataIndex(String filename)
    {
        // Linear search that returns the first match.
        for (int i = 0; i < files.length; i++) {
            if (filename.equals(files[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * データを取得。
     */
    public final byte[] getPackData(String filename)
    {
        int idx = getPackDataIndex(filename);
        if (idx == -1) {
            // A missing name yields an empty array rather than null; a found name yields the
            // stored array itself, not a copy.
            return new byte[0];
        }
        else {
            return datas[idx];
        }
    }

    public final String getPackDataString(String filename)
    {
        return new String(getPackData(filename));
    }

    public final int getPackDataInt(String filename)
    {
        // Missing or shorter-than-four-byte data gives -1 from byte2int_l.
        return Utility.byte2int_l(getPackData(filename));
    }

    public final long getPackDataLong(String filename)
    {
        long lg;
        try {
            String str = getPackDataString(filename);
            lg = Long.parseLong(str);
        }
        catch (Exception e) {
            // Missing or non-numeric text gives -1; an empty string also fails to parse.
            lg = -1;
        }
        return lg;
    }

    public final boolean getPackDataBool(String filename)
    {
        // A missing name compares an empty array and so gives false.
        return Utility.equalBytes(getPackData(filename), BYTE_TRUE);
    }

    public final String[] getFilelist()
    {
        String[] ret = new String[files.length];
        System.arraycopy(files, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * 指定したPackSF2にすべてのファイルをコピーする。
     */
    public final void copyTo(PackSF2 target)
    {
        // clone copies only the arrays of references, so both instances share the same content
        // byte arrays.
        target.files = files.clone();
        target.datas = datas.clone();
    }

    /**
     * Cached forward permutation, built lazily from files.length; null means it must be rebuilt
     * before the next decode.
     */
    byte[] baTable = null;

    private final byte ChangeSecureData(byte b)
    {
        if (baTable == null) {
            int fp = 0;
            byte key, step;
            baTable = new byte[256];
            // Same derivation as SecurityChange but from files.length, so decoding matches only
            // when that equals the writer's filecnt.
            key = (byte)(files.length & 0x1f);
            if (key < 3) {
                key += 10;
            }
            step = key;

            for (int i = 0; i < 256; i++) {
                baTable[i] = (byte) -1;
            }

            baTable[0] = 0;
            for (int i = 1; i < 256; i++) {
                key = step;
                while (key > 0) {
                    ++fp;
                    fp &= 255;
                    if (baTable[fp] == (byte) -1) {
                        --key;
                    }
                }
                // Forward table: baTable[slot] = value, the inverse of the ba[1] that
                // SecurityChange applied.
                baTable[fp] = (byte) (i & 0xff);
            }
        }
        return baTable[b & 0xff];
    }

    private final byte[] ChangeSecureData(byte[] buff, int pos, int len)
    {
        // Decodes into a new array and leaves the source untouched.
        byte[] dst = new byte[len];

        for (int i = 0; i < len; i++) {
            dst[i] = ChangeSecureData(buff[pos + i]);
        }
        return dst;
    }

    /**
     * デバッグ情報表示。
     */
    public final void debugInfo()
    {
        Debug.log("pack info------------------------");
        // The local variable hides the field and iterates a copy of the names.
        String[] files = getFilelist();
        for (int i = 0; i < files.length; i++) {
            Debug.log("file[" + i + "] " + files[i]);
        }
        Debug.log("----------------------------------");
    }
}

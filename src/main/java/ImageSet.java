/*
 * Builds the frames of an animation from PNG resources whose palettes are recoloured before
 * decoding. The constructor allocates the frame slots. load then reads /name.txt, split on '^',
 * where each entry has three lines: a frame index, a PNG name and a command string. loadEntry
 * loads that PNG into the static data buffer, finds the PLTE chunk and applies the commands to the
 * palette bytes in place. buildImage then rewrites the chunk CRC and decodes the image. The
 * buffer, offset and length are static and shared, so each entry must be loaded and built before
 * the next one starts.
 */
import javax.microedition.lcdui.Image;

import game.util.ResourceReader;
import game.util.Tokenizer;

public final class ImageSet
{
    public Image[] images;
    public int frameCount;
    public static byte[] data;
    public static int dataOffset;
    public static int dataLength;
    public static int[] crcTable;
    public static boolean crcReady;

    public ImageSet(final int frameCount, final String s) {
        // A frameCount of zero or less still gets one slot.
        this.frameCount = 1;
        if (frameCount > 0) {
            this.frameCount = frameCount;
        }
        this.images = new Image[this.frameCount];
        for (int i = 0; i < this.frameCount; ++i) {
            this.images[i] = null;
        }
        this.load(s);
    }
    
    public final void load(final String s) {
        try {
            final byte[] array = ResourceReader.readResource(new StringBuffer().append("/").append(s).append(".txt").toString());
            final Tokenizer tokenizer = new Tokenizer(new String(array), "^");
            while (tokenizer.hasMoreTokens()) {
                final int i = loadEntry(tokenizer.nextToken().trim());
                // An index outside 0 to frameCount-1 throws; the catch ends the loop, so the
                // remaining entries are skipped.
                this.images[i] = buildImage();
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    // Loads the PNG and locates its PLTE chunk data
    public static final boolean readPaletteChunk(final String s) {
        boolean b = false;
        ImageSet.data = null;
        ImageSet.data = ResourceReader.readResource(new StringBuffer().append("/").append(s).append(".png").toString());
        int n = 29;
        while (n < ImageSet.data.length) {
            // A partial match moves n forward through the matched bytes, so scanning resumes after
            // them.
            if (ImageSet.data[n] != 80 || ImageSet.data[++n] != 76 || ImageSet.data[++n] != 84 || ImageSet.data[++n] != 69) {
                ++n;
            }
            else {
                // The low two bytes of the big-endian chunk length hold any palette (at most 768
                // bytes).
                ImageSet.dataLength = (ImageSet.data[n - 5] & 0xFF) << 8 | ImageSet.data[n - 4] & 0xFF;
                // Here n points at the last letter of the chunk type, so n+1 is the first palette
                // byte. The length field sits four bytes before the type.
                ImageSet.dataOffset = n + 1;
                return true;
            }
        }
        return b;
    }
    
    /**
     * Space-separated commands, each an opcode then its arguments. 0 takes an old and a new hex
     * colour. 1 takes a decimal tint mask. 2 takes a channel index. 3 takes nothing. 4 takes a hex
     * delta and a flag, where a value below 1 darkens. Unknown opcodes consume no arguments. For
     * example, "0 FF0000 00FF00 3" turns red into green and then inverts every entry.
     */
    public static final void applyCommands(final String s) {
        Tokenizer tokenizer = null;
        tokenizer = new Tokenizer(s, " ");
        while (tokenizer.hasMoreTokens()) {
            switch (Integer.parseInt(tokenizer.nextToken().trim())) {
				case 0:
					replaceColor(
							Integer.parseInt(tokenizer.nextToken().trim(), 16),
							Integer.parseInt(tokenizer.nextToken().trim(), 16)
					);
					continue;
				case 1:
					tintGrays(Integer.parseInt(tokenizer.nextToken().trim()));
					continue;
				case 2:
					swapChannels(Integer.parseInt(tokenizer.nextToken().trim()));
					continue;
				case 3:
					invertColors();
					continue;
				case 4:
					shiftBrightness(
                            Integer.parseInt(tokenizer.nextToken().trim(), 16),
                            Integer.parseInt(tokenizer.nextToken().trim()) < 1
                    );
					continue;
				default:
					continue;
			}
        }
    }

    /**
     * Colours are 0xRRGGBB. Every palette entry that exactly matches oldColor becomes newColor.
     */
    public static final boolean replaceColor(final int oldColor, final int newColor) {
        int r = 0;
        int g = 0;
        int b = 0;

        // For non-negative colours, % 256 keeps the low byte. For example, 0x12AB34 gives r=0x12,
        // g=0xAB, b=0x34.
        r = (oldColor >> 16) % 256;
        g = (oldColor >> 8) % 256;
        b = oldColor % 256;
        
        boolean b2 = false;
        
        for (int n3 = ImageSet.dataOffset; n3 < ImageSet.dataOffset + ImageSet.dataLength; n3 += 3) {
            if ((ImageSet.data[n3] & 0xFF) == r && (ImageSet.data[n3 + 1] & 0xFF) == g && (ImageSet.data[n3 + 2] & 0xFF) == b) {
                ImageSet.data[n3] = (byte)((newColor >> 16) % 256);
                ImageSet.data[n3 + 1] = (byte)((newColor >> 8) % 256);
                ImageSet.data[n3 + 2] = (byte)(newColor % 256);
                b2 = true;
            }
        }
        return b2;
    }
    
    /**
     * Only grey entries (r == g == b) change. Bits 5-4, 3-2 and 1-0 of n give red, green and blue
     * factors of 0 to 3, each used as a multiple of 1/3. For example, n=45 gives factors 2, 3 and
     * 1, so grey 150 becomes (100, 150, 50).
     */
    public static final boolean tintGrays(final int n) {
        final int n2 = (n >> 4) % 4;
        final int n3 = (n >> 2) % 4;
        final int n4 = n % 4;
        
        boolean b = false;
        
        for (int n5 = ImageSet.dataOffset; n5 < ImageSet.dataOffset + ImageSet.dataLength; n5 += 3) {
            if (ImageSet.data[n5] == ImageSet.data[n5 + 1] && ImageSet.data[n5] == ImageSet.data[n5 + 2]) {
                ImageSet.data[n5] = (byte)((ImageSet.data[n5] & 0xFF) * n2 / 3);
                ImageSet.data[n5 + 1] = (byte)((ImageSet.data[n5 + 1] & 0xFF) * n3 / 3);
                ImageSet.data[n5 + 2] = (byte)((ImageSet.data[n5 + 2] & 0xFF) * n4 / 3);
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Swaps channel n%3 with (n+1)%3 in every entry: 0 swaps red and green, 1 swaps green and
     * blue, 2 swaps blue and red.
     */
    public static final void swapChannels(final int n) {
        final int n2 = n % 3;
        final int n3 = (n + 1) % 3;
        for (int n4 = ImageSet.dataOffset; n4 < ImageSet.dataOffset + ImageSet.dataLength; n4 += 3) {
            final byte b = ImageSet.data[n4 + n2];
            ImageSet.data[n4 + n2] = ImageSet.data[n4 + n3];
            ImageSet.data[n4 + n3] = b;
        }
    }
    
    public static final void invertColors() {
        for (int n = ImageSet.dataOffset; n < ImageSet.dataOffset + ImageSet.dataLength; n += 3) {
            // The bitwise NOT of a byte stores 255 minus its unsigned value.
            ImageSet.data[n] = (byte)~ImageSet.data[n];
            ImageSet.data[n + 1] = (byte)~ImageSet.data[n + 1];
            ImageSet.data[n + 2] = (byte)~ImageSet.data[n + 2];
        }
    }
    
    public static final void shiftBrightness(final int n, final boolean b) {
        int n2 = 0;
        int n4 = 0;
        int n6 = 0;

        n2 = (n >> 16) % 256;
        n4 = (n >> 8) % 256;
        n6 = n % 256;

        int n7 = 0;

        // With the flag set, the deltas are subtracted instead of added.
        if (b) {
            n2 = -n2;
            n4 = -n4;
            n6 = -n6;
        }
        
        // The two ++n5 inside the body plus the header step move three bytes per pass, one entry.
        // Each channel is clamped to 0 to 255. For example, red 250 plus 0x20 gives 255.
        for (int n5 = ImageSet.dataOffset; n5 < ImageSet.dataOffset + ImageSet.dataLength; ++n5) {
            if ((n7 = (ImageSet.data[n5] & 0xFF) + n2) > 255) {
                n7 = 255;
            }
            else if (n7 < 0) {
                n7 = 0;
            }
            ImageSet.data[n5] = (byte)n7;
            if ((n7 = (ImageSet.data[++n5] & 0xFF) + n4) > 255) {
                n7 = 255;
            }
            else if (n7 < 0) {
                n7 = 0;
            }
            ImageSet.data[n5] = (byte)n7;
            if ((n7 = (ImageSet.data[++n5] & 0xFF) + n6) > 255) {
                n7 = 255;
            }
            else if (n7 < 0) {
                n7 = 0;
            }
            ImageSet.data[n5] = (byte)n7;
        }
    }
    
    /**
     * The static buffer is left pointing at the recoloured palette, so buildImage must follow
     * before another entry is loaded.
     */
    public static final int loadEntry(final String s) {
        Tokenizer tokenizer = null;
        tokenizer = new Tokenizer(s, "\n");
        final int i = Integer.parseInt(tokenizer.nextToken().trim());
        readPaletteChunk(tokenizer.nextToken().trim());
        applyCommands(tokenizer.nextToken().trim());
        return i;
    }
    
    // Rewrites the PLTE chunk CRC after the palette was changed, then decodes the PNG
    public static final Image buildImage() {
        // The CRC covers the four chunk-type bytes before dataOffset plus the palette data. It is
        // stored big-endian directly after the palette.
        final byte[] array = new byte[ImageSet.dataLength + 4];
        System.arraycopy(ImageSet.data, ImageSet.dataOffset - 4, array, 0, ImageSet.dataLength + 4);
        final int crc = computeCrc(array, ImageSet.dataLength + 4);
        final byte[] data = new byte[4];
        data[3] = (byte)(crc & 0xFF);
        data[2] = (byte)(crc >>> 8 & 0xFF);
        data[1] = (byte)(crc >>> 16 & 0xFF);
        data[0] = (byte)(crc >>> 24 & 0xFF);
        System.arraycopy(data, 0, ImageSet.data, ImageSet.dataOffset + ImageSet.dataLength, 4);
        return Image.createImage(ImageSet.data, 0, ImageSet.data.length);
    }
    
    public static final void initCrcTable() {
        // Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG chunk
        // CRCs use.
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int j = 0; j < 8; ++j) {
                if ((n & 0x1) == 0x1) {
                    n = ((n >>> 1) ^ 0xEDB88320);
                }
                else {
                    n >>>= 1;
                }
            }
            ImageSet.crcTable[i] = n;
        }
        ImageSet.crcReady = true;
    }
    
    public static final int updateCrc(int n, final byte[] array, final int n2) {
        if (!ImageSet.crcReady) {
            // The table is built lazily on first use.
            initCrcTable();
        }
        for (int i = 0; i < n2; ++i) {
            n = ImageSet.crcTable[(n ^ array[i] & 0xFF) & 0xFF] ^ n >>> 8;
        }
        return n;
    }
    
    public static final int computeCrc(final byte[] array, final int n) {
        // The register starts at all ones and the result is inverted, as CRC-32 requires.
        return ~updateCrc(-1, array, n);
    }
    
    public final void unload() {
        // data is shared by every ImageSet, so this also drops the buffer for any other set.
        ImageSet.data = null;
        for (int i = 0; i < this.frameCount; ++i) {
            this.images[i] = null;
        }
    }

    static
    {
        ImageSet.data = null;
        // -1 marks that no palette has been located yet.
        ImageSet.dataOffset = -1;
        ImageSet.dataLength = -1;
        ImageSet.crcTable = new int[256];
        ImageSet.crcReady = false;
    }
}

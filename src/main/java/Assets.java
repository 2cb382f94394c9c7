/*
 * Loads and caches the game's images, entity animation tables, font metrics and localized text
 * from resources. getImage is the entry point for images. Plain images come straight from
 * Image.createImage. Flagged or palette-swapped images are read into a byte buffer, edited in
 * place (rows mirrored, palette replaced, checksums rewritten) and then decoded; allocatePngBuffer
 * must run before that edit and freePngBuffer after it. Language setup comes first, since
 * loadTextTable, loadSpriteSheet and loadLocalizedImages all index languageNames.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * All members are static, so the image slots and their reference counts are shared by every
 * caller; a slot stays cached until its count is zero and releaseUnusedImages runs.
 */
public final class Assets {
	/** 已加载图片数组。索引 0~53 为普通图片，54~107 为对应的特殊处理（水平翻转）版本。 */
	public static Image[] images = new Image[108];

	/** 各图片宽度数组 */
	public static short[] imageWidths = new short[108];

	// 图片路径数据
	public static String[] imagePaths = new String[54];

	// 图片属性
	public static byte[] imagePaletteIndex = new byte[54];
	/**
	 * Only a count of exactly zero lets releaseUnusedImages clear a slot.
	 */
	public static byte[] imageRefCounts = new byte[54];
	/**
	 * One bit per base image; a set bit makes getImage also build a horizontally mirrored copy at
	 * the index plus 54.
	 */
	public static int[] imageFlags = GameUtil.newBitArray(54);

	// 图片路径及需要特殊处理的图片标记。
	static {
		// Indices 6 and 7 name the same file; both are flagged below, so each gets its own decoded
		// copy and its own mirrored copy.
		imagePaths[6] = "/j1.png";
		imagePaths[11] = "/t1.png";
		imagePaths[18] = "/t2.png";
		imagePaths[19] = "/t3.png";
		imagePaths[17] = "/t4.png";
		imagePaths[3] = "/l4.png";
		imagePaths[13] = "/h1.png";
		imagePaths[10] = "/e4.png";
		imagePaths[5] = "/f3.png";
		imagePaths[4] = "/n3.png";
		imagePaths[7] = "/j1.png";
		imagePaths[2] = "/l5.png";
		imagePaths[1] = "/l6.png";
		imagePaths[9] = "/e3.png";
		imagePaths[8] = "/e2.png";
		imagePaths[14] = "/e8.png";
		imagePaths[12] = "/bg.png";
		imagePaths[20] = "/bg2.png";
		imagePaths[21] = "/bg3.png";
		imagePaths[22] = "/bg4.png";
		imagePaths[23] = "/t1b.png";
		imagePaths[15] = "/l1.png";
		imagePaths[16] = "/l2.png";

		// These five indices take the buffer path because of their flag, and getImage has a buffer
		// size for each of them.
		GameUtil.setBit(imageFlags, 6, 1);
		GameUtil.setBit(imageFlags, 7, 1);
		GameUtil.setBit(imageFlags, 8, 1);
		GameUtil.setBit(imageFlags, 14, 1);
		GameUtil.setBit(imageFlags, 9, 1);
	}

	// 动画数据数组
	// ══════════════════════════════════════════════════════════════════════

	/** 实体数据（共 129 种实体类型） */
	public static final byte[] entityImage = new byte[129]; // 图像索引（-1 为无图像）
	public static final byte[] entityBoxX = new byte[129]; // 碰撞框 X 偏移
	public static final byte[] entityBoxY = new byte[129]; // 碰撞框 Y 偏移
	public static final byte[] entityBoxW = new byte[129]; // 碰撞宽度
	public static final byte[] entityBoxH = new byte[129]; // 碰撞高度
	/**
	 * Entries in stateFrameList are absolute frame indices, so they index frameNext and
	 * frameComponentStart directly.
	 */
	public static final short[] stateFrameStart = new short[129]; // 在 stateFrameList 中的起始索引

	/** 动画状态对应的帧索引 */
	public static final short[] stateFrameList = new short[300];

	// ── 帧 ─────────────────────────────────────────────────────────────
	// 每个动画可能有多个帧，引用精灵以组成帧，并指定一些元数据。
	/** 每个帧的组件组起始索引 */
	public static final short[] frameComponentStart = new short[501];
	/** 每个组件引用的精灵索引 */
	public static final short[] componentSprite = new short[3000];
	/** 每个组件的X轴偏移 */
	public static final byte[] componentX = new byte[3000];
	/** 每个组件的Y轴偏移 */
	public static final byte[] componentY = new byte[3000];
	/** 每个帧的下一帧索引（相对本实体的首帧计算） */
	public static final short[] frameNext = new short[500];
	/** 每个帧的持续时间（tick） */
	public static final byte[] frameDuration = new byte[500];

	// ── 精灵 ──────────────────────────────────────────────────────────
	/** 每个精灵在源图中的X位置 */
	public static final short[] spriteSrcX = new short[700];
	/** 每个精灵在源图中的Y位置 */
	public static final short[] spriteSrcY = new short[700];
	/** 每个精灵的宽度和高度 */
	public static final byte[] spriteWidth = new byte[700];
	public static final byte[] spriteHeight = new byte[700];

	// 字体
	public static final byte[] fontCount = new byte[5]; // 字符总数
	/**
	 * loadFontData sets this to 0 for each font it reads, then sets font 1 to 1.
	 */
	public static final byte[] fontGlyphCount = new byte[5];
	public static final byte[][] fontGlyphChars = new byte[5][80]; // 字符码
	public static final short[][] fontGlyphWidths = new short[5][80]; // 文字宽度
	public static final byte[][] fontGlyphSrcX = new byte[5][80]; // 字符在源PNG中的X轴位置
	public static final byte[][] fontGlyphSrcY = new byte[5][80]; // 字符在源PNG中的Y轴位置
	public static final byte[][] fontGlyphSrcW = new byte[5][80]; // 字符在源PNG中的宽度

	/**
	 * 图片加载
	 */
	public static final Image getImage(int imgIdx) {
		// A cache hit skips loading but still increments the reference count below.
		if (images[imgIdx] == null) {
			boolean isSpecialImg;
			// Unflagged images without a palette index decode straight from their resource path;
			// anything else goes through the editable byte buffer.
			if (!(isSpecialImg = GameUtil.getBit(imageFlags, imgIdx) != 0) && imagePaletteIndex[imgIdx] == 0) {
				loadImage(imgIdx);
			} else {
				// 判断图片数据大小
				if (imgIdx == 6 || imgIdx == 7) {
					// The buffer must hold the whole file, because readPngChunks stops reading
					// once the buffer is full.
					allocatePngBuffer(27938);
				} else if (imgIdx == 8) {
					allocatePngBuffer(18560);
				} else if (imgIdx == 9) {
					allocatePngBuffer(12110);
				} else if (imgIdx == 14) {
					allocatePngBuffer(12312);
				}
				// 加载图片数据
				loadSpecialImage(imgIdx, isSpecialImg, imagePaletteIndex[imgIdx]);
				// 再加载未翻转的版本
				if (isSpecialImg && imagePaletteIndex[imgIdx] == 0) {
					// The mirrored copy went to index plus 54, so the plain copy now fills the
					// base slot, straight from the file when no palette applies.
					loadImage(imgIdx);
				} else if (isSpecialImg && imagePaletteIndex[imgIdx] != 0) {
					// With a palette the plain copy is read and patched again, because the buffer
					// now holds mirrored rows.
					loadSpecialImage(imgIdx, false, imagePaletteIndex[imgIdx]);
				}
				// 释放资源
				freePngBuffer();
			}
		}
		// Each call counts as one holder, which should later call releaseImage.
		imageRefCounts[imgIdx]++;
		return images[imgIdx];
	}

	public static final void releaseImage(int imageRef) {
		if (imageRef >= 0 && imageRef < imageRefCounts.length) {
			// Only the count changes; the image stays cached until releaseUnusedImages.
			imageRefCounts[imageRef]--;
		} else {
			new StringBuffer().append("Trying to unload an image that is outside m_imageRef's bounds.").append(imageRef).toString();
		}
	}

	/**
	 * 释放全部未使用的图片
	 */
	public static final void releaseUnusedImages() {
		// Each mirrored slot is cleared together with its base, so a mirrored image never outlives
		// its base's count.
		for (int i = 0; i < 54; i++) {
			if (imageRefCounts[i] == 0) {
				images[i] = null;
				images[i + 54] = null;
			}
		}
	}

	public static final void loadImage(int imageRef) {
		// A slot that is already loaded is left untouched; if loading fails, the slot stays null.
		if (images[imageRef] != null) {
			return;
		}
		try {
			images[imageRef] = Image.createImage(imagePaths[imageRef]);
		} catch (Exception e) {
			new StringBuffer().append("Failed to load PNG image: ").append(imagePaths[imageRef]).append(":").append(imageRef).toString();
		}
	}

	/**
	 * Needs pngBuffer and crcTable from allocatePngBuffer. The steps run in a fixed order (read
	 * chunks, mirror rows, swap palette, decode) because each step edits the buffer that the next
	 * one reads.
	 */
	public static final void loadSpecialImage(int imgIdx, boolean isSpecial, byte imageRef) {
		try {
			// 读入PNG数据
			readPngChunks(GameUtil.openResourceStream(imagePaths[imgIdx]));
			// 特殊图片：水平翻转像素数据并重算校验和
			if (isSpecial) {
				// Mirroring changes the IDAT bytes, so the Adler-32 and the chunk CRC must be
				// rewritten before the image is decoded.
				applyPngChecksum();
				imgIdx += 54; // 存入 54 之后的槽位
			}
			// 应用调色板
			if (imageRef != 0x0) {
				// The palette comes from one archive keyed by palette index, or else from a file
				// named after the index; for example, index 3 opens 3.pal.
				if (GMIDlet.usePaletteArchive)
					readPngData(GameUtil.seekToKey(GameUtil.openResourceStream("all.pal"), imageRef));
				else
					readPngData(GameUtil.openResourceStream(new StringBuffer().append(imageRef).append(".pal").toString()));
				// 重算 PLTE 块的 CRC
				int crcStart = paletteOffset + 4;
				// The CRC follows the 4-byte length, the 4-byte type and the data, so it starts at
				// offset + length + 8; it covers the type and the data, which is length + 4 bytes.
				int crcEnd = readBigEndianInt(pngBuffer, paletteOffset) + paletteOffset + 8;
				int crcLength = crcEnd - crcStart;
				writeBigEndianInt(computeCrc32(pngBuffer, crcStart, crcLength), pngBuffer, crcEnd);
			}
			// Decodes from the edited buffer; imageWidths is filled only on this path.
			images[imgIdx] = createPngImage();
			imageWidths[imgIdx] = (short) images[imgIdx].getWidth();
		} catch (Exception ex) {
			new StringBuffer().append("Failed to load Special image: ").append(imagePaths[imgIdx % 54]).append(":").append(imgIdx).toString();
		}
	}

	/**
	 * Reads 129 entity records in sequence; the running counters turn each record's local indices
	 * into positions in the shared flat tables.
	 */
	public static final void loadEntityData() {
		short stateCount = 0;
		short frameCount = 0;
		short spriteCount = 0;
		short componentCount = 0;

		try {
			DataInputStream stream = GameUtil.openResourceStream("/Entity.dat");
			for (int entity = 0; entity < 129; ++entity) {
				int type;
				// A type byte of -1 is stored in slot 128, because a signed byte only reaches 127.
				if ((type = stream.readByte()) == -1) {
					type = 128;
				}
				entityImage[type] = stream.readByte();
				entityBoxX[type] = stream.readByte();
				entityBoxY[type] = stream.readByte();
				entityBoxW[type] = stream.readByte();
				entityBoxH[type] = stream.readByte();
				stateFrameStart[type] = stateCount;
				short stateTotal = stream.readShort();
				for (int i = 0; i < stateTotal; ++i) {
					// States are read before this entity's frames, so frameCount still equals the
					// entity's first frame; local frame 2 with a first frame of 40 becomes 42.
					stateFrameList[stateCount] = (short) (stream.readShort() + frameCount);
					stateCount++;
				}
				short frameTotal = stream.readShort();
				for (int i = 0; i < frameTotal; ++i) {
					// frameCount - i is this entity's first frame, so a stored next of 0 loops
					// back to it; with first frame 40, a stored next of 1 gives 41 for any i.
					frameNext[frameCount] = (short) (stream.readShort() + (frameCount - i));
					frameDuration[frameCount] = stream.readByte();
					byte componentTotal = stream.readByte();
					frameComponentStart[frameCount] = componentCount;
					for (int c = 0; c < componentTotal; ++c) {
						// Sprites come after frames in each record, so spriteCount is still the
						// entity's first sprite when the components are offset by it.
						componentSprite[componentCount] = (short) (stream.readShort() + spriteCount);
						componentX[componentCount] = stream.readByte();
						componentY[componentCount] = stream.readByte();
						componentCount++;
					}
					frameCount++;
				}
				short spriteTotal = stream.readShort();
				for (int i = 0; i < spriteTotal; ++i) {
					spriteSrcX[spriteCount] = stream.readShort();
					spriteSrcY[spriteCount] = stream.readShort();
					spriteWidth[spriteCount] = stream.readByte();
					spriteHeight[spriteCount] = stream.readByte();
					spriteCount++;
				}
			}
			stream.close();
		} catch (Exception ex) {
			// Running out of data ends loading quietly; other errors print a trace, and the data
			// read so far is kept.
			if (!ex.toString().equals("java.io.EOFException")) {
				ex.printStackTrace();
			}
		}
		// Writes a sentinel after the last frame, so the components of frame f run from
		// frameComponentStart[f] up to frameComponentStart[f + 1], the last frame included.
		frameComponentStart[frameCount] = componentCount;
	}

	public static final void loadFontData() {
		try {
			DataInputStream stream = GameUtil.openResourceStream("/Font.dat");
			int font = 0;
			for (; font < 5; ++font) {
				// Each font starts with a glyph count, then 6 bytes per glyph: the char, a 2-byte
				// width, and the source x, y and width.
				fontCount[font] = stream.readByte();
				fontGlyphCount[font] = 0;
				int glyph = 0;
				for (; glyph < fontCount[font]; ++glyph) {
					fontGlyphChars[font][glyph] = stream.readByte();
					fontGlyphWidths[font][glyph] = stream.readShort();
					fontGlyphSrcX[font][glyph] = stream.readByte();
					fontGlyphSrcY[font][glyph] = stream.readByte();
					fontGlyphSrcW[font][glyph] = stream.readByte();
				}
			}
			stream.close();
		} catch (Exception ex) {
		}
		fontGlyphCount[1] = 1;
		// Each call adds one reference to image 4, so it takes three releaseImage calls before
		// releaseUnusedImages can free it.
		getImage(4);
		getImage(4);
		getImage(4);
	}

	public static boolean assetsReady = false;
	public static boolean demoEnabled = false;

	/** PNG 文件数据 */
	private static byte[] pngBuffer = null;

	/** CRC32 表 */
	private static int[] crcTable = null;

	/** IDAT  数据位置在 pngBuffer[] 中。 */
	private static int idatOffset = -1;

	/** PLTE 数据位置在 pngBuffer[] 中。 */
	private static int paletteOffset = -1;

	/** 图片宽度(像素)。 */
	private static int pngWidth;

	/** 图片高度(像素)。 */
	private static int pngHeight;

	/** pngBuffer[] 实际长度。 */
	private static int pngLength;

	/** PNG头部信息。 */
	private static byte[] pngHeader = new byte[8];

	/** readPngChunks() 使用的缓冲区。 */
	private static byte[] chunkType = new byte[4];

	public static void allocatePngBuffer(int size) {
		// Runs garbage collection before the large allocation, since the buffer sizes are tens of
		// kilobytes.
		System.gc();
		int val;
		int n;
		int k;
		// Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) that computeCrc32
		// uses for PNG chunk CRCs.
		crcTable = new int[256];
		pngBuffer = new byte[size];
		// 创建 CRC32 表
		for (n = 0; n < 256; ++n) {
			val = n;
			for (k = 0; k < 8; ++k) {
				if ((val & 1) != 0) {
					val = 0xEDB88320 ^ val >>> 1;
				} else {
					val >>>= 1;
				}
			}
			crcTable[n] = val;
		}
	}

	public static void freePngBuffer() {
		// Once both references are dropped, computeCrc32 and readPngChunks cannot run again until
		// allocatePngBuffer is called.
		pngBuffer = null;
		crcTable = null;
		System.gc();
	}

	public static Image createPngImage() {
		// Decodes only the pngLength bytes actually read, not the whole buffer.
		return Image.createImage(pngBuffer, 0, pngLength);
	}

	public static void readPngData(DataInputStream dis) throws IOException {
		// Reads the PLTE length plus 4 bytes from the start of the palette data, so the stream
		// supplies the new colours and fills the CRC slot, which loadSpecialImage then overwrites.
		int len = readBigEndianInt(pngBuffer, paletteOffset) + 4;
		dis.readFully(pngBuffer, paletteOffset + 8, len);
		dis.close();
	}

	/**
	 * Expects the IDAT to hold a zlib stream of stored deflate blocks, each with a 5-byte header
	 * and a little-endian 16-bit length, and one byte per pixel after each row's filter byte.
	 */
	public static void applyPngChecksum() {
		// Reverse the pixel bytes of every scanline while computing the new
		// Adler-32 checksum, then write out the checksum and the chunk CRC32.
		int adlerA = 1;
		int adlerB = 0;
		// With blockLength 0, the first block step below adds 5 and lands on the first block's
		// data.
		int dataPos = idatOffset + 8 + 2; // Skip the IDAT header as well as the first two bytes of the zlib stream
		int blockLength = 0;
		int blockStart = 0;
		int rowStart = 1; // The first byte is always a filter type, so this needs to begin at 1
		int row = 0;

		while (row < pngHeight) {
			// Consume the next block in the zlib stream if we have exceeded the current one
			if (rowStart >= blockStart + blockLength) {
				// rowStart counts bytes of the raw image stream; once it passes the current block,
				// dataPos jumps over that block and the next 5-byte header, and LEN is read from
				// header bytes 1 and 2.
				blockStart += blockLength;
				dataPos += blockLength + 5;
				blockLength = (pngBuffer[dataPos - 3] & 0xFF) << 8 | pngBuffer[dataPos - 4] & 0xFF;
			}

			int rowSum = adlerB + adlerA; // Leave the first byte unreversed, just add it from the per-scanline filter byte
			int col = rowStart;
			int right = col + (pngWidth - 1);

			// Reverse pngWidth bytes
			while (col < right) {
				// The compression interleaves the slices of data with the block headers
				int leftPos = dataPos + (col - blockStart) + (col >= blockStart + blockLength ? 5 : 0);
				// Positions past the current block's end lie in the next block, so they are
				// shifted by its 5-byte header; this handles a row that crosses one block
				// boundary.
				int rightPos = dataPos + (right - blockStart) + (right >= blockStart + blockLength ? 5 : 0);
				byte tmp = pngBuffer[leftPos];
				pngBuffer[leftPos] = pngBuffer[rightPos];
				pngBuffer[rightPos] = tmp;
				// Bytes are summed after the swap, so the checksum covers the mirrored data; this
				// loop sums only the first half of the row.
				adlerA += pngBuffer[leftPos] & 255;
				rowSum += adlerA;
				++col;
				--right;
			}

			col = 0;
			// The second loop sums from column width / 2 onward; with width 5, the swap loop
			// summed columns 0 and 1 and this one sums columns 2 to 4, so each byte is counted
			// once.
			col += pngWidth / 2;

			// Do the rest of the checksum calculation, skipping pngWidth * 0.5 bytes
			while (col < pngWidth) {
				int bytePos = dataPos + (rowStart + col - blockStart) + (rowStart + col >= blockStart + blockLength ? 5 : 0);
				adlerA += pngBuffer[bytePos] & 255;
				rowSum += adlerA;
				++col;
			}

			// 65536 is 15 more than 65521, so folding the high half down times 15 keeps both sums
			// congruent mod 65521 while keeping them small.
			adlerA = (adlerA & 0xFFFF) + (adlerA >>> 16) * 15;
			adlerB = (rowSum & 0xFFFF) + (rowSum >>> 16) * 15;

			// Skips this row's pixels and the next row's filter byte.
			rowStart += pngWidth + 1;
			++row;
		}

		// Write out the checksum
		int chunkPos = idatOffset;
		// The Adler-32 goes into the last 4 bytes of the first IDAT chunk's data, so the whole
		// zlib stream must sit in that one chunk.
		int chunkLength = readBigEndianInt(pngBuffer, chunkPos);
		chunkPos += 8;

		if (adlerA >= 65521) {
			adlerA -= 65521;
		}

		// adlerB was already folded after each row; one more fold and one subtraction bring it
		// into the Adler-32 range.
		int checksumB = (adlerB & 0xFFFF) + (adlerB >>> 16) * 15;

		if (checksumB >= 65521) {
			checksumB -= 65521;
		}

		writeBigEndianInt(checksumB << 16 | adlerA, pngBuffer, chunkPos + chunkLength - 4);
		// The chunk CRC covers the 4-byte type and the data, now including the new checksum, and
		// is stored right after the data.
		writeBigEndianInt(computeCrc32(pngBuffer, chunkPos - 4, chunkLength + 4), pngBuffer, chunkPos + chunkLength); // Write out the CRC32 result
	}

	public static void readPngChunks(DataInputStream is) throws IOException {
		idatOffset = -1;
		paletteOffset = -1;
		int temp = 0;
		byte[] header = pngHeader;
		byte[] type = chunkType;
		int offset = 0;
		int length = 0;

		// 读取图片数据至缓冲区。
		while ((offset = is.read(pngBuffer, length, pngBuffer.length - length)) > 0) {
			length += offset;
		}

		pngLength = length;
		is.close();

		// 复制 PNG 头数据。
		System.arraycopy(pngBuffer, 0, header, 0, header.length);
		offset = header.length; // Skip the header, move to the first chunk

		// 搜索所需的块。
		do {
			// Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC;
			// after the two skips below, offset sits on the next chunk's length.
			length = readBigEndianInt(pngBuffer, offset);
			System.arraycopy(pngBuffer, offset + 4, type, 0, 4);
			offset += 8;

			// Only the first two type letters are compared for IHDR (I, H) and for the IEND stop
			// test (I, E); IDAT and PLTE are matched in full.
			if (type[0] == 73 && type[1] == 72) {
				// IHDR (图片头)
				pngWidth = readBigEndianInt(pngBuffer, offset);
				pngHeight = readBigEndianInt(pngBuffer, offset + 4);
			} else if (type[0] == 73 && type[1] == 68 && type[2] == 65 && type[3] == 84) {
				// IDAT (图片数据) PNG中存在多个IDAT标识。
				if (idatOffset == -1) {
					// Only the first IDAT and the first PLTE are recorded; later ones are skipped.
					idatOffset = offset - 8; // 首个 IDAT 块的位置（包括块头）。
				}
			} else if (type[0] == 80 && type[1] == 76 && type[2] == 84 && type[3] == 69 && paletteOffset == -1) {
				// PLTE (索引调色板) （可有可无，用于索引颜色类型）
				paletteOffset = offset - 8; // 调色板数据的位置（包括报头）。
			}

			offset += length; // 跳过块数据
			offset += 4; // 跳过块尾CRC （4字节）
		} while (type[0] != 73 || type[1] != 69); // IEND
	}

	/**
	 * Writes the most significant byte first, as PNG and zlib store integers.
	 */
	public static void writeBigEndianInt(int value, byte[] buf, int pos) {
		buf[pos] = (byte) (value >>> 24 & 255);
		buf[pos + 1] = (byte) (value >>> 16 & 255);
		buf[pos + 2] = (byte) (value >>> 8 & 255);
		buf[pos + 3] = (byte) (value >>> 0 & 255);
	}

	public static int readBigEndianInt(byte[] buf, int pos) {
		// The sign bits of the first byte are shifted out past bit 31, so a leading byte of 0x80
		// or more still yields the plain 32-bit pattern.
		return (((buf[pos] << 8 | buf[pos + 1] & 0xFF) << 8 | buf[pos + 2] & 0xFF) << 8 | buf[pos + 3] & 0xFF);
	}

	public static int computeCrc32(byte[] data, int offset, int length) {
		int crc = -1; // 0xFFFFFFFF

		for (int i = offset; i < offset + length; ++i) {
			byte value = data[i];
			// Sign extension of the byte does not matter, because only the low 8 bits of the XOR
			// index the table.
			crc = crcTable[(crc ^ value) & 255] ^ crc >>> 8;
		}

		return ~crc; // Invert bits
	}

	/**
	 * 让出当前CPU的时间片，允许其他线程运行
	 */
	public static final void yieldThread() {
		Thread.yield();
	}

	/**
	 * NLS Variables
	 *
	 */
	public static int languageCount = 1;
	/**
	 * 127 means no language has been chosen; readers substitute language 0.
	 */
	public static byte currentLanguage = 127;
	public static String[] languageNames = null;

	public static void loadLanguageStrings() {
		try {
			// Fetch language
			DataInputStream stream = GameUtil.openResourceStream("/lang");
			// After the name list, the same stream continues with key/value UTF pairs, which are
			// read below.
			languageNames = GMIDlet.parseLines(stream);
			languageCount = languageNames.length;

			// DEMO message and url
			GameFlow.demoMode = false;
			try {
				byte lang = currentLanguage;
				if (lang == 0x7F)
					lang = 0;

				String demoMsg = "demoMsg__" + languageNames[lang].toLowerCase();
				String demoURL = "demoURL__" + languageNames[lang].toLowerCase();
				// The loop has no exit of its own; readUTF throws at the end of the data, and the
				// catch below ends the scan.
				for (String key; true;) {
					key = stream.readUTF();
					if (demoMsg.equals(key)) {
						GameFlow.demoMessage = stream.readUTF();

						if (GameFlow.demoMessage != null && !GameFlow.demoMessage.equals("")) {
							GameFlow.demoMode = true;
						}
						continue;
					} else if (demoURL.equals(key)) {
						GameFlow.demoUrl = stream.readUTF();

						if (GameFlow.demoUrl != null && !GameFlow.demoUrl.equals("")) {
							GameFlow.demoMode = true;
						}
						continue;
					}
				}
			} catch (Exception ex) {
			}
			stream.close();
		} catch (Exception ex) {
		}
		return;
	}

	/** 文本对照表原始数据 */
	public static String[] texts = null;
	private static String[] textEntries = null;

	/** 字符串总数 */
	public static int textCount = 0;

	public static void loadTextTable(int lang) {
		String path = "/text__" + languageNames[lang] + ".txt";
		// Set before loading, so that loadSpriteSheet below picks the same language.
		currentLanguage = (byte) lang;

		try {
			// 打开字符文件
			DataInputStream stream = GameUtil.openResourceStream(path);
			textEntries = GMIDlet.parseLines(stream);

			// 读取字符
			texts = null;
			// A 2-byte count follows the lines read by parseLines, then one UTF string per entry.
			textCount = stream.readShort();
			texts = new String[textCount];

			for (int idx = 0; idx < textCount; idx++) {
				texts[idx] = stream.readUTF();
			}

			// 标注DEMO
			if (GameFlow.demoMode)
				texts[64] = "- DEMO -**" + texts[64];

			// 关闭文件流释放资源
			stream.close();

			// Reached only after the text has loaded successfully.
			loadSpriteSheet();
		} catch (Exception ex) {
			// Falls back once to language 0; a failure in language 0 stops there, which bounds the
			// recursion.
			if (lang != 0x0)
				loadTextTable(0x0);
		}
	}

	public static void loadSpriteSheet() {
		try {
			DataInputStream stream;
			byte[] imageData;
			byte idx = currentLanguage;
			if (currentLanguage == 127)
				idx = 0;
			String path = "/sp__" + languageNames[idx];
			stream = GameUtil.openResourceStream(path);

			// The file holds a 2-byte length prefix, then that many bytes of image data.
			imageData = new byte[stream.readShort()];

			stream.readFully(imageData);
			stream.close();

			// Replaces slot 2 directly and holds one reference to it, so releaseUnusedImages keeps
			// it until that reference is released.
			images[2] = Image.createImage(imageData, 0, imageData.length);
			imageRefCounts[2]++;
			MenuNavigator.needsRedraw = true;
		} catch (Exception ex) {
		}
	}

	public static Image[] localizedImages;

	public static void loadLocalizedImages() {
		// With one language or fewer, no per-language images are built.
		if (languageCount <= 1)
			return;
		localizedImages = new Image[languageNames.length];

		int idx = 0;

		try {
			DataInputStream stream;
			byte[] imageData;
			// Stops at the first file that is missing or fails to decode, leaving that language
			// and all later ones null.
			while (idx < localizedImages.length) {
				stream = GameUtil.openResourceStream("/lp__" + languageNames[idx]);

				imageData = new byte[stream.readShort()];

				stream.readFully(imageData);
				stream.close();
				localizedImages[idx] = Image.createImage(imageData, 0, imageData.length);
				idx++;
			}
		} catch (Exception ex) {
		}
	}
}

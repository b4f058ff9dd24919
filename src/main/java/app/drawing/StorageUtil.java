/*
 * Collects static helpers for an Android app: encoding text into a scaled QR bitmap, converting
 * calculator expressions between token lists, trees and linear text, keeping a recent-documents
 * list in shared preferences, writing exported files to shared storage, checking signed license
 * keys, and wrapping a context in the chosen language. The QR path runs in one method, from mode
 * and version choice through bit padding, per-block Reed-Solomon codewords, interleaving and mask
 * scoring to pixel drawing. The token parser emits the function names that the text renderer
 * switches on. Recent entries, PDFs and notes files are linked by a shared key under the app's
 * docs folder.
 */
package app.drawing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import app.bits.BitSequence;
import app.bits.BitmapCanvas;
import app.bits.ByteEncodingDefaults;
import app.bits.ByteMatrix;
import app.bits.EciCharsetEntry;
import app.bits.EciCharsetTable;
import app.calc.JsonCodec;
import app.calc.ops.Token;
import app.expr.ExprNode;
import app.expr.FunctionCall;
import app.expr.Literal;
import app.expr.Sequence;
import app.expr.SpecialMark;
import app.qrencoder.BlockData;
import app.qrencoder.EncodedSegment;
import app.qrencoder.MaskPatternUtil;
import app.qrencoder.QrEncoderUtil;
import app.qrformat.EcBlockGroup;
import app.qrformat.EncodingMode;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import app.qrformat.QrVersion;
import app.reedsolomon.ReedSolomonField;
import app.reedsolomon.ReedSolomonPoly;
import app.pdf.AppHelper;
import app.session.UpdateClient;
import licensing.Base64Codec;
import licensing.LicenseResult;
import licensing.LicenseStatus;
import licensing.SignatureVerifier;

/**
 * Declared abstract and holding only static members, so it is used through the class name and not
 * instantiated directly.
 */
public abstract class StorageUtil {
    /** Encodes {@code content} as a QR code and scales it, with its quiet zone, into a canvas of at least the requested size. */
    public static BitmapCanvas encode(String content, int width, int height,
                                      EnumMap<EncodeHintType,?> hints) throws WriterException {
        if (content.isEmpty()) throw new IllegalArgumentException("Found empty contents");
        // Zero is allowed for either dimension; the output is then widened to the symbol plus
        // quiet zone, and if both are zero the symbol is drawn at one pixel per module.
        if (width < 0 || height < 0)
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' + height);

        // Hint values are read through toString, so each may be given as an enum constant or as
        // its name in text; a name matching no level makes valueOf throw IllegalArgumentException.
        // Without a hint, level L is used.
        ErrorCorrectionLevel ecLevel = hints.containsKey(EncodeHintType.ERROR_CORRECTION)
                ? ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString())
                : ErrorCorrectionLevel.L;
        // The quiet zone is counted in modules and defaults to four; it only enters the drawing
        // through qrWidth and qrHeight, which bound the scale factor and the minimum output size.
        int quietZone = hints.containsKey(EncodeHintType.MARGIN)
                ? Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString())
                : 4;
        Charset defaultCharset = QrEncoderUtil.DEFAULT_CHARSET;
        Charset encoding = defaultCharset;
        boolean gs1Format = hints.containsKey(EncodeHintType.GS1_FORMAT) &&
                Boolean.parseBoolean(hints.get(EncodeHintType.GS1_FORMAT).toString());
        boolean isMicroQr = hints.containsKey(EncodeHintType.QR_COMPACT) &&
                Boolean.parseBoolean(hints.get(EncodeHintType.QR_COMPACT).toString());
        // An unsupported charset name is swallowed, leaving the default charset in place; the ECI
        // header below still tests only whether the hint is present, so it is then written for the
        // default charset's entry if one exists.
        if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            try {
                encoding = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            } catch (UnsupportedCharsetException ignored) {
            }
        }

        BitSequence dataBits;
        QrVersion version;
        if (isMicroQr) {
            // The segment builder receives null instead of the default charset, so only a charset
            // that differs from the default is passed on explicitly.
            Charset microEncoding = encoding.equals(defaultCharset) ? null : encoding;
            LicenseResult encoder =
                    new LicenseResult(content, microEncoding, gs1Format, ecLevel);
            // The fit test below uses the level stored in the builder, not the hint value
            // directly.
            ErrorCorrectionLevel microEcLevel = (ErrorCorrectionLevel) encoder.payload;
            QrVersion[] microVersions = {LicenseResult.versionFor(1), LicenseResult.versionFor(2),
                    LicenseResult.versionFor(3)};
            UpdateClient[] candidates = new UpdateClient[3];
            for (int i = 0; i < 3; i++) candidates[i] = encoder.buildFor(microVersions[i]);
            // Three candidates are built, one per version from versionFor(1) to versionFor(3).
            // Each measures its bit length against the version it holds, and the one that fits its
            // version with the fewest bits wins; on equal counts the earlier index is kept because
            // the comparison is strict.
            int bestIndex = -1;
            int bestBits = Integer.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                UpdateClient candidate = candidates[i];
                int bits = candidate.computeBitLength((QrVersion) candidate.value);
                if (QrEncoderUtil.fitsInVersion(bits, microVersions[i], microEcLevel) && bits < bestBits) {
                    bestIndex = i;
                    bestBits = bits;
                }
            }
            if (bestIndex < 0) throw new WriterException("Data too big for any version");
            UpdateClient microSet = candidates[bestIndex];
            dataBits = new BitSequence();
            // Each segment writes a 4-bit mode indicator, then a character count sized for the
            // candidate's version when the segment is non-empty, then either an 8-bit ECI value or
            // its encoded characters.
            for (EncodedSegment piece : (ArrayList<EncodedSegment>) microSet.data) {
                int eciValue = piece.index;
                UpdateClient setRef = piece.client;
                LicenseResult encodeRef = (LicenseResult) setRef.source;
                EncodingMode mode = piece.mode;
                dataBits.appendBits(mode.modeBits, 4);
                if (piece.length > 0) {
                    dataBits.appendBits(piece.charCount(),
                            mode.characterCountBits((QrVersion) setRef.value));
                }
                // For an ECI segment the charset is looked up in the builder's table at the
                // segment's index and mapped back to its first ECI value, which is written in 8
                // bits.
                if (mode == EncodingMode.ECI) {
                    Charset charset = ((EciCharsetTable) encodeRef.data).entries[eciValue].charset();
                    EciCharsetEntry encoderEci = (EciCharsetEntry) EciCharsetEntry.BY_NAME.get(charset.name());
                    dataBits.appendBits(encoderEci.eciValues[0], 8);
                } else if (piece.length > 0) {
                    // The segment's characters are cut from the builder's text by start and length
                    // and encoded with the charset recorded at that segment's index.
                    String segmentStr = ((String) encodeRef.text).substring(piece.start, piece.start + piece.length);
                    Charset charset = ((EciCharsetTable) encodeRef.data).entries[eciValue].charset();
                    QrEncoderUtil.appendSegment(segmentStr, mode, dataBits, charset);
                }
            }
            version = (QrVersion) microSet.value;
        } else {
            EncodingMode mode;
            // Kanji mode is picked only when the charset equals the byte-encoding default and the
            // whole text passes the Kanji test; otherwise the character scan below decides.
            if (encoding.equals(ByteEncodingDefaults.DEFAULT_CHARSET) &&
                    QrEncoderUtil.isKanjiText(content)) {
                mode = EncodingMode.KANJI;
            } else {
                // Numeric or alphanumeric only when every character allows it; otherwise byte mode
                boolean hasNumeric = false;
                boolean hasAlphanumeric = false;
                mode = null;
                for (int i = 0; i < content.length(); i++) {
                    char ch = content.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        hasNumeric = true;
                    } else if ((ch < '`' ? QrEncoderUtil.ALPHANUMERIC_TABLE[ch] : -1) != -1) {
                        hasAlphanumeric = true;
                    } else {
                        mode = EncodingMode.BYTE;
                        break;
                    }
                }
                if (mode == null)
                    mode = hasAlphanumeric ? EncodingMode.ALPHANUMERIC
                            : hasNumeric ? EncodingMode.NUMERIC : EncodingMode.BYTE;
            }

            BitSequence headerBits = new BitSequence();
            // The ECI header, indicator 7 followed by the charset's first ECI value in 8 bits, is
            // written only for byte mode when a charset hint exists and the charset has an ECI
            // entry.
            if (mode == EncodingMode.BYTE && hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                EciCharsetEntry eciEntry = (EciCharsetEntry) EciCharsetEntry.BY_NAME.get(encoding.name());
                if (eciEntry != null) {
                    headerBits.appendBits(7, 4);
                    headerBits.appendBits(eciEntry.eciValues[0], 8);
                }
            }
            // Indicator 5 is the FNC1-in-first-position marker for GS1 data; it goes after any ECI
            // header and before the mode indicator.
            if (gs1Format)
                headerBits.appendBits(5, 4);

            headerBits.appendBits(mode.modeBits, 4);

            // The payload is encoded once and reused; only the width of the character-count field
            // differs between versions, so the bit totals below are recomputed from sizes instead
            // of re-encoding.
            BitSequence payloadBits = new BitSequence();
            QrEncoderUtil.appendSegment(content, mode, payloadBits, encoding);
            // A requested version is taken as given and only checked for capacity; no other
            // version is tried.
            if (hints.containsKey(EncodeHintType.QR_VERSION)) {
                version = QrVersion.getVersionForNumber(
                        Integer.parseInt(hints.get(EncodeHintType.QR_VERSION).toString()));
                int bits = headerBits.size + mode.characterCountBits(version)
                        + payloadBits.size;
                if (!QrEncoderUtil.fitsInVersion(bits, version, ecLevel)) {
                    throw new WriterException("Data too big for requested version");
                }
            } else {
                // The first total uses version 1's count-field width. If the field is wider at the
                // version found, the recount grows, for example by 8 bits when it goes from 8 to
                // 16, and the second search can then land on a larger version.
                QrVersion smallVersion = QrVersion.getVersionForNumber(1);
                int bits = headerBits.size
                        + mode.characterCountBits(smallVersion)
                        + payloadBits.size;
                int smallFound = 0;
                for (int v = 1; v <= 40; v++) {
                    QrVersion candidate = QrVersion.getVersionForNumber(v);
                    if (QrEncoderUtil.fitsInVersion(bits, candidate, ecLevel)) {
                        smallFound = v;
                        break;
                    }
                }
                if (smallFound == 0)
                    throw new WriterException("Data too big");

                // Recount with the provisional version, then take the smallest version that fits
                QrVersion provisional = QrVersion.getVersionForNumber(smallFound);
                bits = headerBits.size
                        + mode.characterCountBits(provisional)
                        + payloadBits.size;
                version = null;
                for (int v = 1; v <= 40; v++) {
                    QrVersion candidate = QrVersion.getVersionForNumber(v);
                    if (QrEncoderUtil.fitsInVersion(bits, candidate, ecLevel)) {
                        version = candidate;
                        break;
                    }
                }
                if (version == null)
                    throw new WriterException("Data too big");
            }

            dataBits = new BitSequence();
            // The header bits are copied one at a time into a fresh sequence so the character
            // count can be placed between them and the payload.
            dataBits.ensureCapacity(headerBits.size);
            for (int i = 0; i < headerBits.size; i++)
                dataBits.appendBit(headerBits.getBit(i));

            // The count field holds bytes for byte mode and characters otherwise; with a 9-bit
            // field numLetters is 512, so a count of 512 or more is rejected because it would not
            // fit.
            int nCodeWords = mode == EncodingMode.BYTE ? payloadBits.sizeInBytes() : content.length();
            int numLetters = 1 << mode.characterCountBits(version);
            if (nCodeWords >= numLetters)
                throw new WriterException(nCodeWords +" is bigger than " + (numLetters - 1));
            dataBits.appendBits(nCodeWords, mode.characterCountBits(version));
            dataBits.ensureCapacity(dataBits.size + payloadBits.size);
            for (int i = 0; i < payloadBits.size; i++)
                dataBits.appendBit(payloadBits.getBit(i));
        }

        // The block table is picked by the level's ordinal, so the order of ErrorCorrectionLevel
        // constants must match the order of each version's ecBlocks entries.
        JsonCodec ecBlocks = version.ecBlocks[ecLevel.ordinal()];
        int totalCodewords = version.totalCodewords;
        int ecPerBlock = ecBlocks.pos;
        int totalEcCodewords = 0;
        for (EcBlockGroup ecBlock: (EcBlockGroup[]) ecBlocks.text)
            totalEcCodewords += ecBlock.count;
        // totalEcCodewords sums group counts, which is the number of blocks, and multiplying by
        // the per-block EC count gives all EC codewords. For example, 26 total codewords in one
        // block with 7 EC codewords leave 19 data bytes, or 152 data bits.
        int maxDataBytes = totalCodewords - totalEcCodewords * ecPerBlock;
        int mdbit = maxDataBytes * 8;

        if (dataBits.size > mdbit) {
            throw new WriterException(
                    "data bits cannot fit in the QR Code" + dataBits.size + " > " + mdbit);
        }
        // Up to four zero terminator bits are added, fewer when the data is within four bits of
        // capacity; zeros then fill out the last partial byte.
        for (int i = 0; i < 4 && dataBits.size < mdbit; i++) {
            dataBits.appendBit(false);
        }
        int numBitsInLastByte = dataBits.size & 7;
        if (numBitsInLastByte > 0) {
            for (int i = numBitsInLastByte; i < 8; i++) {
                dataBits.appendBit(false);
            }
        }
        // Remaining data bytes alternate 0xEC and 0x11, starting with 0xEC; with 19 data bytes and
        // 16 used, the pads are 0xEC, 0x11, 0xEC.
        int numPaddingBytes = maxDataBytes - dataBits.sizeInBytes();
        for (int i = 0; i < numPaddingBytes; i++) {
            dataBits.appendBits((i & 0x01) == 0 ? 0xEC : 0x11, 8);
        }
        if (dataBits.size != mdbit) {
            throw new WriterException("Bits size does not equal capacity");
        }

        // numRsBlocks is summed the same way as totalEcCodewords above and equals the block count
        // across all groups.
        int numRsBlocks = 0;
        for (EcBlockGroup block: (EcBlockGroup[]) ecBlocks.text)
            numRsBlocks += block.count;

        if (dataBits.sizeInBytes() != maxDataBytes) {
            throw new WriterException("Number of bits and data bytes does not match");
        }

        ArrayList<BlockData> rsBlocks = new ArrayList<>(numRsBlocks);
        int maxDataSize = 0;
        int maxEccSize = 0;
        int offset = 0;
        for (int blockID = 0; blockID < numRsBlocks; blockID++) {
            int[] numErrorCodewords = new int[1];
            int[] numDataCodewords = new int[1];
            if (blockID >= numRsBlocks) {
                throw new WriterException("Block ID too large");
            }
            // Blocks split into two groups whose sizes differ by one data byte, the longer ones
            // last. For example, 134 codewords, 62 data bytes and 4 blocks give 2 blocks of 15
            // data and 18 EC bytes and 2 of 16 data and 18 EC bytes, summing back to 134; the
            // checks below reject tables where EC counts or totals disagree.
            int numRsBlocksInGroup2 = totalCodewords % numRsBlocks;
            int numRsBlocksInGroup1 = numRsBlocks - numRsBlocksInGroup2;
            int numTotalBytesInGroup1 = totalCodewords / numRsBlocks;
            int numTotalBytesInGroup2 = numTotalBytesInGroup1 + 1;
            int numDataBytesInGroup1 = maxDataBytes / numRsBlocks;
            int numDataBytesInGroup2 = numDataBytesInGroup1 + 1;
            int numEcBytesInGroup1 = numTotalBytesInGroup1 - numDataBytesInGroup1;
            int numEcBytesInGroup2 = numTotalBytesInGroup2 - numDataBytesInGroup2;
            if (numEcBytesInGroup1 != numEcBytesInGroup2) {
                throw new WriterException("EC bytes mismatch");
            }
            if (numRsBlocks != numRsBlocksInGroup1 + numRsBlocksInGroup2) {
                throw new WriterException("RS blocks mismatch");
            }
            if (totalCodewords !=
                    ((numDataBytesInGroup1 + numEcBytesInGroup1) *
                            numRsBlocksInGroup1) +
                            ((numDataBytesInGroup2 + numEcBytesInGroup2) *
                                    numRsBlocksInGroup2)) {
                throw new WriterException("Total bytes mismatch");
            }

            if (blockID < numRsBlocksInGroup1) {
                numDataCodewords[0] = numDataBytesInGroup1;
                numErrorCodewords[0] = numEcBytesInGroup1;
            } else {
                numDataCodewords[0] = numDataBytesInGroup2;
                numErrorCodewords[0] = numEcBytesInGroup2;
            }

            // Data bytes are read most significant bit first from dataBits at the running offset,
            // which advances by each block's data length so blocks take consecutive slices.
            byte[] dataBytes = new byte[numDataCodewords[0]];
            int pos = offset * 8;
            for (int i = 0; i < numDataCodewords[0]; i++) {
                int value = 0;
                for (int j = 0; j < 8; j++) {
                    if (dataBits.getBit(pos++)) value |= 1 << (7 - j);
                }
                dataBytes[i] = (byte) value;
            }

            // dataArr holds the block's data followed by room for its EC codewords, which are
            // filled from the division remainder below.
            int[] dataArr = new int[numDataCodewords[0] + numErrorCodewords[0]];
            for (int i = 0; i < numDataCodewords[0]; i++) {
                dataArr[i] = dataBytes[i] & 0xFF;
            }

            // RS algorithm
            ReedSolomonField field = ReedSolomonField.QR_CODE_FIELD;
            // The generator list starts with the constant polynomial 1; each added step multiplies
            // by a first-degree factor whose root is the field's exp value at d-1 plus the
            // generator base, so the entry at index n has degree n.
            ArrayList<ReedSolomonPoly> cachedGenerators = new ArrayList<>();
            cachedGenerators.add(new ReedSolomonPoly(field, new int[]{1}));
            int numECCodewords = numErrorCodewords[0];
            if (numECCodewords == 0)
                throw new IllegalArgumentException("No error correction bytes");

            int numDataCodewords2 = dataArr.length - numECCodewords;
            if (numDataCodewords2 <= 0)
                throw new IllegalArgumentException("No data bytes provided");

            ReedSolomonPoly generator;
            if (numECCodewords < cachedGenerators.size()) {
                generator = cachedGenerators.get(numECCodewords);
            } else {
                ReedSolomonPoly lastGenerator =
                        cachedGenerators.get(cachedGenerators.size() - 1);
                for (int d = cachedGenerators.size(); d <= numECCodewords; d++) {
                    ReedSolomonPoly nextGenerator = lastGenerator.multiply(
                            new ReedSolomonPoly(field, new int[] {
                                    1, field.expTable[d - 1 + field.generatorBase]
                            }));
                    cachedGenerators.add(nextGenerator);
                    lastGenerator = nextGenerator;
                }
                generator = lastGenerator;
            }

            int[] infoCoefficients = new int[numDataCodewords2];
            System.arraycopy(dataArr, 0, infoCoefficients, 0, numDataCodewords2);
            int[] coefficients = infoCoefficients;

            if (coefficients.length == 0)
                throw new IllegalArgumentException();
            // Leading zero data bytes are dropped before the division, which leaves the
            // polynomial's value unchanged; an all-zero block collapses to the single coefficient
            // 0.
            if (coefficients.length > 1 && coefficients[0] == 0) {
                int ndp = 1;
                while (ndp < coefficients.length && coefficients[ndp] == 0)
                    ndp++;
                if (ndp == coefficients.length) {
                    coefficients = new int[]{0};
                } else {
                    int[] ndc = new int[coefficients.length - ndp];
                    System.arraycopy(coefficients, ndp, ndc, 0, ndc.length);
                    coefficients = ndc;
                }
            }
            if (numECCodewords < 0)
                throw new IllegalArgumentException();
            // Appending numECCodewords zero slots after the data multiplies it by x to that power,
            // so the division remainder is the block's EC codewords.
            int[] infoCoeffs = new int[coefficients.length + numECCodewords];
            for (int i = 0; i < coefficients.length; i++) {
                infoCoeffs[i] = field.multiply(coefficients[i], 1);
            }
            ReedSolomonPoly info = new ReedSolomonPoly(field, infoCoeffs);
            if (!field.equals(generator.field))
                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            if (generator.isZero())
                throw new IllegalArgumentException("Divide by 0");
            ReedSolomonPoly quotient = field.one;
            int denominatorLeadingTerm = generator.getCoefficient(generator.degree());
            int inverseDenominatorLeadingTerm = field.inverse(denominatorLeadingTerm);
            // Long division: each pass scales the generator so its leading term matches the
            // remainder's and adds it, which in this field cancels the top term; the loop ends
            // when the remainder's degree drops below the generator's or it becomes zero.
            while (info.degree() >= generator.degree() && !info.isZero()) {
                int degreeDifference = info.degree() - generator.degree();
                int scale = field.multiply(info.getCoefficient(info.degree()), inverseDenominatorLeadingTerm);
                ReedSolomonPoly term = generator.multiplyByMonomial(degreeDifference, scale);
                ReedSolomonPoly iterationQuotient = field.buildMonomial(degreeDifference, scale);
                quotient = quotient.addOrSubtract(iterationQuotient);
                info = info.addOrSubtract(term);
            }
            ReedSolomonPoly error = new ReedSolomonPoly[]{quotient, info}[1];
            // A remainder whose top coefficients are zero is shorter than the EC count, so zeros
            // are written first to right-align it; for example, 7 EC codewords and a 5-term
            // remainder give two leading zeros.
            int numZeroCoefficients = numECCodewords - error.coefficients.length;
            for (int i = 0; i < numZeroCoefficients; i++) {
                dataArr[numDataCodewords2 + i] = 0;
            }
            System.arraycopy(error.coefficients, 0, dataArr, numDataCodewords2 + numZeroCoefficients, error.coefficients.length);

            byte[] ecBytes = new byte[numErrorCodewords[0]];
            for (int i = 0; i < numErrorCodewords[0]; i++) {
                ecBytes[i] = (byte) dataArr[dataBytes.length + i];
            }

            rsBlocks.add(new BlockData(dataBytes, ecBytes));
            maxDataSize = Math.max(maxDataSize, numDataCodewords[0]);
            maxEccSize = Math.max(maxEccSize, numErrorCodewords[0]);
            offset += numDataCodewords[0];
        }
        if (maxDataBytes != offset)
            throw new WriterException("Data bytes does not match offset");

        // Codewords are interleaved column by column: byte 0 of every block, then byte 1, and so
        // on, skipping blocks already exhausted; with data lengths 15, 15, 16, 16 the last column
        // takes bytes only from the two longer blocks. All EC bytes follow in the same order.
        BitSequence result = new BitSequence();
        for (int i = 0; i < maxDataSize; i++) {
            for (BlockData block: rsBlocks) {
                if (i < block.data.length) {
                    result.appendBits(block.data[i], 8);
                }
            }
        }
        for (int i = 0; i < maxEccSize; i++) {
            for (BlockData block: rsBlocks) {
                if (i < block.ecBytes.length) {
                    result.appendBits(block.ecBytes[i], 8);
                }
            }
        }
        if (totalCodewords != result.sizeInBytes()) {
            throw new WriterException(
                    "Interleaving error: " + totalCodewords + " and " +
                            result.sizeInBytes() + " differ.");
        }

        // Each version adds four modules to the side of a 17-module base, so version 1 is 21 by 21
        // and version 40 is 177 by 177.
        int matrixWidth = version.versionNumber * 4 + 17;
        ByteMatrix matrix = new ByteMatrix(matrixWidth, matrixWidth);

        // Choose the mask pattern.
        // If QR_MASK_PATTERN is set, use it. Otherwise, find the optimal mask pattern.
        int maskPattern = -1;
        if (hints.containsKey(EncodeHintType.QR_MASK_PATTERN)) {
            int hintMaskPattern =
                    Integer.parseInt(hints.get(EncodeHintType.QR_MASK_PATTERN).toString());
            // A hinted mask outside 0 to 7 is treated as absent, so all eight masks are scored
            // instead.
            maskPattern = hintMaskPattern >= 0 && hintMaskPattern < 8 ? hintMaskPattern : -1;
        }

        // Each mask is applied to the same matrix in turn and scored; the lowest total wins, ties
        // keep the earlier mask because the comparison is strict, and since the matrix ends
        // holding the last mask tried, the winner is applied once more before drawing.
        if (maskPattern == -1) {
            int value = Integer.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                MaskPatternUtil.applyMask(result, ecLevel, version, i, matrix);
                int score = 0;
                // Horizontal and vertical
                score += MaskPatternUtil.runPenalty(matrix, true) +
                        MaskPatternUtil.runPenalty(matrix, false);
                // 2x2 blocks
                int rows = matrix.height;
                int columns = matrix.width;
                int lastX1 = columns - 1;
                int lastY1 = rows - 1;
                // The matrix cells are read as rows indexed by y, then x, with 1 marking a dark
                // module.
                byte[][] iArray = (byte[][]) matrix.bytes;
                int toReturn = 0;
                // Every 2x2 window of one color adds one, windows overlap, and the loops stop one
                // short of the last row and column so y1+1 and x1+1 stay in range; a solid 3x2
                // area counts as two windows and adds 6 to the score.
                for (int y1 = 0; y1 < lastY1; y1++) {
                    byte[] y2 = iArray[y1];
                    byte[] y3 = iArray[y1+1];
                    for (int x1=0; x1<lastX1; x1++) {
                        byte thisval = y2[x1];
                        if  (thisval == y2[x1+1])
                            if  (thisval == y3[x1] && thisval == y3[x1+1]) {
                                toReturn++;
                            }
                    }
                }
                score += 3 * toReturn;

                // Finder-like pattern: a 1:1:3:1:1 run with four light modules before or after it
                int inner = 0;
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < columns; x++) {
                        byte[] row = iArray[y];
                        // The seven-module test matches dark, light, three dark, light, dark; a
                        // match adds one when the four modules before it are all light, or failing
                        // that the four after it, so each match counts at most once.
                        if (x + 6 < columns && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1
                                && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0
                                && row[x + 6] == 1) {
                            boolean light = false;
                            if (x - 4 >= 0 && row.length >= x) {
                                light = true;
                                for (int k = x - 4; k < x; k++) {
                                    if (row[k] == 1) { light = false; break; }
                                }
                            }
                            if (!light && x + 7 >= 0 && row.length >= x + 11) {
                                light = true;
                                for (int k = x + 7; k < x + 11; k++) {
                                    if (row[k] == 1) { light = false; break; }
                                }
                            }
                            if (light)
                                inner++;
                        }
                        // The vertical test repeats the same pattern down column x starting at row
                        // y, with the light check above and then below it.
                        if (y + 6 < rows && iArray[y][x] == 1 && iArray[y + 1][x] == 0
                                && iArray[y + 2][x] == 1 && iArray[y + 3][x] == 1
                                && iArray[y + 4][x] == 1 && iArray[y + 5][x] == 0
                                && iArray[y + 6][x] == 1) {
                            boolean light = false;
                            if (y - 4 >= 0 && iArray.length >= y) {
                                light = true;
                                for (int k = y - 4; k < y; k++) {
                                    if (iArray[k][x] == 1) { light = false; break; }
                                }
                            }
                            if (!light && y + 7 >= 0 && iArray.length >= y + 11) {
                                light = true;
                                for (int k = y + 7; k < y + 11; k++) {
                                    if (iArray[k][x] == 1) { light = false; break; }
                                }
                            }
                            if (light)
                                inner++;
                        }
                    }
                }

                // Each finder-like match costs 40.
                score += inner * 40;
                // Balance of black and white modules
                int blackCount = 0;
                byte[][] ary = (byte[][]) matrix.bytes;
                for (byte[] value1 : ary) {
                    for (byte aByte : value1) {
                        if (aByte == 1) {
                            blackCount++;
                        }
                    }
                }
                int total = matrix.height * matrix.width;
                // Integer division makes the balance penalty rise by 10 for each full 5 percent
                // that the dark share is away from half: on 441 modules, 200 dark gives 410/441 =
                // 0 and no penalty, while 150 dark gives 1410/441 = 3, adding 30.
                score += (Math.abs(blackCount * 2 - total) * 10) / total * 10;
                if (score < value) {
                    value = score;
                    maskPattern = i;
                }
            }
        }

        // Apply the selected mask and draw the symbol
        MaskPatternUtil.applyMask(result, ecLevel, version, maskPattern, matrix);
        int inputWidth = matrix.width;
        int inputHeight = matrix.height;
        int qrWidth = inputWidth + (quietZone * 2);
        int qrHeight = inputHeight + (quietZone * 2);
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // The scale factor is the largest whole multiple that fits the symbol plus quiet zone in
        // both directions. For example, 21 modules with a quiet zone of 4 give 29; a 200 by 200
        // request yields a multiple of 6, a 126-pixel symbol and 37 pixels of padding on each
        // side.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to
        // accommodate the requested dimensions.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        BitmapCanvas canvas = new BitmapCanvas(outputWidth, outputHeight);
        // Only dark modules are painted, each as a multiple by multiple square; light modules and
        // padding keep whatever the new canvas starts with.
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    canvas.fillRect(outputX, outputY, multiple, multiple);
                }
            }
        }
        return canvas;
    }

    /** Flush {@code sb} into {@code out} as a Literal, then reset it. */
    public static void flushText(ArrayList<ExprNode> out, StringBuilder sb) {
        // An empty builder adds nothing, so repeated flushes never create empty literals.
        if (sb.length() > 0) { out.add(new Literal(sb.toString())); sb.setLength(0); }
    }

    /** Wrap an operand in parens unless it consists only of digits, dots, letters and pi. */
    public static String wrapOperand(String s) {
        // The pattern also accepts the empty string, so an empty operand stays bare; "2x" stays as
        // is while "x+1" becomes "(x+1)".
        return s.matches("[0-9.A-Za-z\u03c0]*") ? s : "(" + s + ")";
    }

    /**
     * Renders an expression tree as one line of text: literals as written, marks as nothing,
     * sequences by concatenation, and function nodes by name, wrapping operands with wrapOperand
     * where a slash, root or power sign would otherwise bind loosely. Any other node is cast to
     * FunctionCall, and each function needs at least the number of arguments its case reads.
     */
    public static String toText(ExprNode n) {
        if (n instanceof Literal) return ((Literal) n).text;
        if (n instanceof SpecialMark) return "";
        if (n instanceof Sequence) {
            StringBuilder b = new StringBuilder();
            for (ExprNode k : ((Sequence) n).parts) b.append(toText(k));
            return b.toString();
        }
        FunctionCall fc = (FunctionCall) n;
        List<ExprNode> a = fc.args;
        String fn = fc.name;
        switch (fn) {
            // For example, frac with parts "1" and "x+1" renders as 1/(x+1), and mixed with 2, 1
            // and 3 as 2 1/3.
            case "frac":  return wrapOperand(toText(a.get(0))) + "/" + wrapOperand(toText(a.get(1)));
            case "mixed": return toText(a.get(0)) + " " + wrapOperand(toText(a.get(1))) + "/" + wrapOperand(toText(a.get(2)));
            case "sqrt":  return "\u221a" + wrapOperand(toText(a.get(0)));
            case "root":  return toText(a.get(0)) + "\u221a" + wrapOperand(toText(a.get(1)));
            // pow renders only the exponent; the base is whatever text precedes the node in its
            // sequence.
            case "pow":   return "^" + wrapOperand(toText(a.get(0)));
            case "pow10": return "10^" + wrapOperand(toText(a.get(0)));
            case "exp":   return "e^" + wrapOperand(toText(a.get(0)));
            // The base follows log directly without parentheses, so base 2 of x renders as
            // log2(x).
            case "logab": return "log" + toText(a.get(0)) + "(" + toText(a.get(1)) + ")";
            case "lim": case "deriv":
                return (fn.equals("deriv") ? "d/dx(" : "lim(") + toText(a.get(0))
                        + "," + toText(a.get(1)) + ")";
            // Every name not matched above, including prod and the ? given to unknown tokens,
            // renders with the product sign; only integ and sigma get their own symbols.
            default:      return (fn.equals("integ") ? "\u222b(" : fn.equals("sigma") ? "\u03a3(" : "\u03a0(")
                    + toText(a.get(0)) + "," + toText(a.get(1)) + "," + toText(a.get(2)) + ")";
        }
    }

    /**
     * Name of the private preferences file whose "list" key holds the recent-documents JSON;
     * loadRecentDocs and saveRecentDocs both use it.
     */
    private static final String RECENT_PREFS = "ainexpdf_recent";

    /** Existing saved docs only — entries whose PDF was deleted never appear. */
    public static synchronized ArrayList<SavedItem> loadRecentDocs(Context c) {
        ArrayList<SavedItem> out = new ArrayList<>();
        try {
            // A missing list reads as an empty array. Any JSONException, from malformed text or a
            // missing key or name in one entry, ends the loop, so entries before the bad one are
            // returned and those after it are dropped; missing pages or time read as 0.
            JSONArray arr = new JSONArray(
                    c.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
                            .getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String key = o.getString("key");
                SavedItem item = new SavedItem(key, o.getString("name"),
                        o.optInt("pages"), o.optLong("time"));
                // Filtering on isFile drops entries whose PDF is gone but does not rewrite the
                // stored list; that happens only when saveRecentDocs is called.
                if (docFile(c, key).isFile()) out.add(item);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    /**
     * PDFs live in a docs folder under the app's private files directory, named by key; notesFile
     * uses the same folder and key with a png extension.
     */
    public static File docFile(Context c, String key) {
        return new File(new File(c.getFilesDir(), "docs"), key + ".pdf");
    }

    /**
     * Parses tokens from {@code i[0]} up to the next argument separator (kind 29), closing
     * token (kind 30) or the end, and returns them as a Sequence. A token of kind 28 opens a
     * function whose arguments are parsed recursively until a closing token is consumed.
     * A SpecialMark is inserted wherever the position equals {@code markOffset}.
     */
    public static Sequence parseTokens(List<Token> toks, int markOffset, int[] i) {
        // i is a one-element array so nested calls advance the same cursor and each caller sees
        // how far they read.
        ArrayList<ExprNode> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (;;) {
            // The mark check runs before the end check, so a markOffset equal to the token count
            // still places a mark at the end; pending text is flushed first so the mark keeps its
            // place between literals.
            if (i[0] == markOffset) { flushText(parts, text); parts.add(new SpecialMark()); }
            if (i[0] >= toks.size()) break;
            Token t = toks.get(i[0]);
            if (t.kind == 29 || t.kind == 30) break; // left for the caller to consume
            i[0]++;
            if (t.kind == 28) {
                flushText(parts, text);
                // Each argument is parsed by a recursive call that stops at a separator or closing
                // token, and the following check consumes that token, ending the list on a closing
                // token or when tokens run out. For example, tokens for frac, 1, separator, 2,
                // close give frac with arguments [1] and [2].
                ArrayList<ExprNode> args = new ArrayList<>();
                while (true) {
                    args.add(parseTokens(toks, markOffset, i));
                    if (i[0] >= toks.size() || toks.get(i[0]++).kind == 30) break; // closing token consumed
                }
                String fn;
                // Names are chosen by identity with the shared Token constants, not by text, and
                // must match the cases in toText; an unrecognized opening token becomes ?.
                if (t == Token.braceOpen) fn = "frac";
                else if (t == Token.braceOpenAlt) fn = "mixed";
                else if (t == Token.sqrtBrace) fn = "sqrt";
                else if (t == Token.xRootBrace) fn = "root";
                else if (t == Token.powerBrace) fn = "pow";
                else if (t == Token.pow10Brace) fn = "pow10";
                else if (t == Token.expEBrace) fn = "exp";
                else if (t == Token.logBrace) fn = "logab";
                else if (t == Token.integralBrace) fn = "integ";
                else if (t == Token.derivativeBrace) fn = "deriv";
                else if (t == Token.sumBrace) fn = "sigma";
                else if (t == Token.prodBrace) fn = "prod";
                else if (t == Token.limitBrace) fn = "lim";
                else fn = "?";
                parts.add(new FunctionCall(fn, args));
            } else {
                // Plain tokens accumulate into one text run that becomes a single Literal when a
                // function, a mark or the end interrupts it.
                text.append(t.text);
            }
        }
        flushText(parts, text);
        return new Sequence(parts);
    }

    /**
     * Writes a new file through the caller's StreamWriter into an app subfolder of the shared
     * Pictures or Documents folder and returns the relative folder joined with name for display.
     * API 29 and above go through MediaStore; older versions write a file directly.
     */
    public static String saveFile(Context c, String name, String mime,
                                  boolean image, StreamWriter w) throws IOException {
        String rel = (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOCUMENTS)
                + "/VellevoPDF";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
            // IS_PENDING set to 1 hides the entry from other apps while it is written; it is
            // cleared only after the writer returns, and an IOException during writing deletes the
            // row instead.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Images go to the images collection and everything else to the general files
            // collection on the primary external volume.
            Uri u = cr.insert(image
                    ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
            if (u == null) throw new IOException("MediaStore insert failed");
            try (OutputStream os = cr.openOutputStream(u)) {
                if (os == null) throw new IOException("Cannot open " + u);
                w.write(os);
            } catch (IOException e) { cr.delete(u, null, null); throw e; }
            v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(u, v, null, null);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOCUMENTS),
                    "VellevoPDF");
            // The folder is created if needed; a FileOutputStream replaces any file of the same
            // name, and on an IOException or runtime error the partial file is deleted before the
            // exception is rethrown.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            File f = new File(dir, name);
            try (OutputStream os = new FileOutputStream(f)) {
                w.write(os);
            } catch (IOException | RuntimeException e) { f.delete(); throw e; }
            // The media scan makes the new file visible to other apps; the call returns without
            // waiting for it to finish.
            MediaScannerConnection.scanFile(c, new String[] {f.getAbsolutePath()},
                    new String[] { mime }, null);
        }
        return rel + "/" + name;
    }

    /**
     * Replaces the whole stored list with the given items in order, under the same fields
     * loadRecentDocs reads; apply writes asynchronously, so the method returns before the data
     * reaches disk.
     */
    public static void saveRecentDocs(Context c, ArrayList<SavedItem> list) {
        JSONArray arr = new JSONArray();
        try {
            for (SavedItem it : list)
                arr.put(new JSONObject().put("key", it.key).put("name", it.name)
                        .put("pages", it.pages).put("time", it.time));
        } catch (JSONException ignored) { }
        c.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
                .edit().putString("list", arr.toString()).apply();
    }

    /** Notes file of the PDF of {@code key}, stored next to it under a png extension. */
    public static File notesFile(Context c, String key) {
        return new File(new File(c.getFilesDir(), "docs"), key + ".png");
    }

    /**
     * Verifies {@code key} (payload "." signature, both base64url) with the public key named
     * by its kid, then checks product, major version, device fingerprints and, for trial and
     * subscription licenses, clock rollback and expiry.
     */
    public static LicenseStatus verifyLicense(String key, HashMap<String, byte[]> keys, String expectedProduct,
            long expectedMajor, List<String> deviceFingerprints,
            long nowSec, long lastSeenSec) {
        // base64url has no '.', so a single split separates payload and signature.
        String[] parts = key.trim().split("\\.", -1);
        // The -1 limit keeps trailing empty pieces, so "a.b.c" gives three parts and "a." gives
        // two with an empty signature; anything but two parts is malformed.
        if (parts.length != 2) return LicenseStatus.invalid("malformed");

        // Base64url is turned into standard base64 by swapping - for + and _ for /; the null
        // checks below treat a failed decode as malformed.
        byte[] payload = AppHelper.decodeBase64(parts[0].replace('-', '+').replace('_', '/'));
        byte[] signature = AppHelper.decodeBase64(parts[1].replace('-', '+').replace('_', '/'));
        Object parsed = null;
        if (payload != null) {
            // Parse errors of the two caught kinds leave parsed null; the payload must decode to a
            // JSON object and the signature to exactly 64 bytes.
            try { parsed = JsonCodec.fromJson(new String(payload, Base64Codec.CHARSET)); }
            catch (IllegalArgumentException ignored) { }
            catch (IndexOutOfBoundsException ignored) { }
        }
        if (!(parsed instanceof Map) || signature == null || signature.length != 64)
            return LicenseStatus.invalid("malformed");
        @SuppressWarnings("unchecked")
        Map<String, Object> c = (Map<String, Object>) parsed;
        if (!(c.get("kid") instanceof String)) return LicenseStatus.invalid("malformed");
        // The kid claim selects the public key, so a key can only be checked against the keys the
        // caller supplies.
        byte[] publicKey = keys.get((String) c.get("kid"));
        if (publicKey == null) return LicenseStatus.invalid("unknown_kid");
        // The signature covers the base64url payload text exactly as it appears in the key, not
        // the decoded JSON, so re-encoding the payload would change what is verified.
        if (!SignatureVerifier.verify(publicKey, parts[0].getBytes(Base64Codec.CHARSET), signature))
            return LicenseStatus.invalid("bad_signature");
        // Claims are read only after the signature passes: format version 1, then product and
        // major version; numeric claims must arrive as Long to match.
        if (!(c.get("v") instanceof Long) || (Long) c.get("v") != 1L)
            return LicenseStatus.invalid("unsupported_version");

        if (!expectedProduct.equals(c.get("product"))) return LicenseStatus.invalid("wrong_product");
        if (!(c.get("major") instanceof Long) || (Long) c.get("major") != expectedMajor)
            return LicenseStatus.invalid("wrong_major");

        // fpc must be a list of strings; a missing list or any non-string element fails. Its
        // sorted, |-joined form must hash to the fp claim, so a reordered list still passes but
        // any change to its contents does not.
        Object fpcObj = c.get("fpc");
        List<String> fpc = null;
        if (fpcObj instanceof List) {
            fpc = new ArrayList<>();
            for (Object o : (List<?>) fpcObj) {
                if (!(o instanceof String)) { fpc = null; break; }
                fpc.add((String) o);
            }
        }
        if (fpc == null) return LicenseStatus.invalid("fingerprint_mismatch");
        ArrayList<String> sorted = new ArrayList<>(fpc);
        Collections.sort(sorted);
        StringBuilder joined = new StringBuilder();
        for (String f : sorted) joined.append(joined.length() > 0 ? "|" : "").append(f);
        if (!Base64Codec.hashToken(joined.toString()).equals(c.get("fp")))
            return LicenseStatus.invalid("fingerprint_mismatch");          // list tampered
        // At most one listed fingerprint may be missing from this device: with three listed, two
        // matches pass and one fails. Repeated entries in the list are counted each time they
        // appear.
        if (fpc.isEmpty()) return LicenseStatus.invalid("fingerprint_mismatch");
        HashSet<String> mine = new HashSet<>(deviceFingerprints);
        int hits = 0;
        for (String f : fpc) if (mine.contains(f)) hits++;
        if (hits < fpc.size() - 1) return LicenseStatus.invalid("fingerprint_mismatch");

        // Only trial and subscription licenses are time-limited. A current time more than 7200
        // seconds, two hours, before the last seen time counts as rollback, and a negative
        // lastSeenSec skips that test; a missing or non-Long exp fails as expired.
        boolean expiring = "trial".equals(c.get("type")) || "subscription".equals(c.get("type"));
        if (expiring) {
            if (lastSeenSec >= 0 && nowSec < lastSeenSec - 7200L)
                return LicenseStatus.invalid("clock_rollback");
            if (!(c.get("exp") instanceof Long) || nowSec >= (Long) c.get("exp"))
                return LicenseStatus.invalid("expired");
        }
        // A missing chk defaults to 0, so the third LicenseStatus argument is true unless chk lies
        // in the future; the claims are returned as an unmodifiable view of the parsed map.
        long chk = c.get("chk") instanceof Long ? (Long) c.get("chk") : 0L;
        return new LicenseStatus(true, null, nowSec >= chk, Collections.unmodifiableMap(c));
    }

    /**
     * Returns a new context whose configuration uses the saved language, leaving base unchanged;
     * with no saved choice, an Arabic system locale gives ar and any other gives en. Setting the
     * layout direction from the locale makes ar lay out right to left, and only resources read
     * through the returned context see the change.
     */
    public static Context applyLocale(Context base) {
        android.content.SharedPreferences p =
                base.getSharedPreferences("ainexpdf", Context.MODE_PRIVATE);
        String lang = p.getString("lang", null);
        if (lang == null) {   // no saved choice: follow the system locale
            lang = "ar".equals(Locale.getDefault().getLanguage()) ? "ar" : "en";
        }
        Locale loc = new Locale(lang);
        Configuration cfg =
                new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(loc);
        cfg.setLayoutDirection(loc);
        return base.createConfigurationContext(cfg);
    }
}

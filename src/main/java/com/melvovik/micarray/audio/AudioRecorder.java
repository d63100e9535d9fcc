package com.melvovik.micarray.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioRecorder {
    boolean isRecording;
    //----------------------------------------------------------------------------
    // Function:	bytesToChar
    //
    // Input: the byte array (array size = 2)
    // Output: a char from this byte array
    //
    // Note:		transform byte to char
    //----------------------------------------------------------------------------
    private static char bytesToChar(byte[] bytes) {
        char a, b, result;
        // The masks strip the sign extension of byte. {0x12, 0x80} gives 0x1280, while an unmasked
        // 0x80 would widen to 0xFF80 and overwrite the high byte.
        a = (char) (bytes[0] << 8 & 0xff00);
        b = (char) (bytes[1] & 0xff);
        result = (char) (a | b);
        return result;
    }

    //----------------------------------------------------------------------------
    // Function:	bytesToDouble
    //
    // Input: the byte array (array size = 8)
    // Output: a double from this byte array
    //
    // Note:		transform byte to double
    //----------------------------------------------------------------------------
    private static double bytesToDouble(byte[] bytes) {
        long bits;
        double result;

        // Big-endian: bytes[0] is the most significant byte of the bit pattern. The cast to long
        // comes before the shift, so no bits are lost past 32.
        bits = (long) bytes[0] << 56 & 0xff00000000000000L;
        bits |= (long) bytes[1] << 48 & 0xff000000000000L;
        bits |= (long) bytes[2] << 40 & 0xff0000000000L;
        bits |= (long) bytes[3] << 32 & 0xff00000000L;
        bits |= (long) bytes[4] << 24 & 0xff000000L;
        bits |= (long) bytes[5] << 16 & 0xff0000L;
        bits |= (long) bytes[6] << 8 & 0xff00L;
        bits |= (long) bytes[7] & 0xffL;

        result = Double.longBitsToDouble(bits);

        return result;
    }

    //----------------------------------------------------------------------------
    // Function:	bytesToFloat
    //
    // Input: the byte array (array size = 4)
    // Output: a float from this byte array
    //
    // Note:		transform byte to float
    //----------------------------------------------------------------------------
    private static float bytesToFloat(byte[] bytes) {
        int bits;
        float result;

        // Big-endian, the order floatToBytes writes, so the two round-trip.
        bits = bytes[0] << 24 & 0xff000000;
        bits |= bytes[1] << 16 & 0xff0000;
        bits |= bytes[2] << 8 & 0xff00;
        bits |= bytes[3] & 0xff;

        result = Float.intBitsToFloat(bits);
        return result;
    }

    //----------------------------------------------------------------------------
    // Function:	bytesToInt
    //
    // Input: the byte array (array size = 4)
    // Output: a integer from this byte array
    //
    // Note:		transform byte to integer
    //----------------------------------------------------------------------------
    private static int bytesToInt(byte[] bytes) {
        int result = 0;
        result = (bytes[0] << 24) & 0xff000000;
        result |= (bytes[1] << 16) & 0xff0000;
        result |= (bytes[2] << 8) & 0xff00;
        result |= (bytes[3]) & 0xff;
        return result;
    }

    // Places the two bytes in the upper half of an integer; the lower half stays zero.
public static int bytePairToInt(byte a, byte b) {
        int result = 0;
        // Example: a = 0x12 and b = 0x34 give 0x12340000.
        result = (a << 24) & 0xff000000;
        result |= (b << 16) & 0xff0000;
        return result;
    }

    //----------------------------------------------------------------------------
    // Function:	bytesToLong
    //
    // Input: the byte array (array size = 8)
    // Output: a long integer from this byte array
    //
    // Note:		transform byte to a long integer
    //----------------------------------------------------------------------------
    private static long bytesToLong(byte[] bytes) {
        long result = 0;
        result = (long) bytes[0] << 56 & 0xff00000000000000L;
        result |= (long) bytes[1] << 48 & 0xff000000000000L;
        result |= (long) bytes[2] << 40 & 0xff0000000000L;
        result |= (long) bytes[3] << 32 & 0xff00000000L;
        result |= (long) bytes[4] << 24 & 0xff000000L;
        result |= (long) bytes[5] << 16 & 0xff0000L;
        result |= (long) bytes[6] << 8 & 0xff00L;
        result |= (long) bytes[7] & 0xffL;

        return result;
    }

    //----------------------------------------------------------------------------
    // Function:	charToBytes
    //
    // Input: a char
    // Output: the byte array (size = 8) from this char
    //
    // Note:		transform char to byte
    //----------------------------------------------------------------------------
    //get bytes from char
    private static byte[] charToBytes(char x) {
        byte[] bytes = new byte[8];
        // High byte first, the order bytesToChar reads.
        bytes[0] = (byte) (x >>> 8);
        bytes[1] = (byte) x;
        return bytes;
    }

    //----------------------------------------------------------------------------
    // Function:	doubleToBytes
    //
    // Input: a double
    // Output: the byte array (size = 8) from this double
    //
    // Note:		transform double to byte
    //----------------------------------------------------------------------------
    private static byte[] doubleToBytes(double x) {
        long longX = Double.doubleToLongBits(x);
        byte[] bytes = new byte[8];


        // Big-endian, the order bytesToDouble reads.
        bytes[0] = (byte) (longX >>> 56);
        bytes[1] = (byte) (longX >>> 48);
        bytes[2] = (byte) (longX >>> 40);
        bytes[3] = (byte) (longX >>> 32);
        bytes[4] = (byte) (longX >>> 24);
        bytes[5] = (byte) (longX >>> 16);
        bytes[6] = (byte) (longX >>> 8);
        bytes[7] = (byte) (longX);

        return bytes;
    }

    //----------------------------------------------------------------------------
    // Function:	floatToBytes
    //
    // Input: a float
    // Output: the byte array (size = 4) from this float
    //
    // Note:		transform float to byte
    //----------------------------------------------------------------------------
    //get bytes from float
    private static byte[] floatToBytes(float x) {
        int intX = Float.floatToIntBits(x);

        // Reuses the big-endian int layout, so bytesToFloat reads it back.
        return intToBytes(intX);
    }

    //----------------------------------------------------------------------------
    // Function:	intToBytes
    //
    // Input: a integer
    // Output: the byte array (size = 4) from this integer
    //
    // Note:		transform a integer to byte
    //----------------------------------------------------------------------------
    //get bytes from integer
    public static byte[] intToBytes(int x) {
        byte[] bytes = new byte[4];
        // The cast keeps only the low 8 bits, so >> and >>> give the same byte here.
        bytes[0] = (byte) (x >> 24);
        bytes[1] = (byte) (x >>> 16);
        bytes[2] = (byte) (x >>> 8);
        bytes[3] = (byte) (x);
        return bytes;
    }

    //----------------------------------------------------------------------------
    // Function:	longToBytes
    //
    // Input: a long
    // Output: the byte array (size = 8) from this long
    //
    // Note:		transform a long to byte
    //----------------------------------------------------------------------------
    //get bytes from long
    private static byte[] longToBytes(long x) {
        byte[] bytes = new byte[8];

        // Same byte order bytesToLong reads.
        bytes[0] = (byte) (x >>> 56);
        bytes[1] = (byte) (x >>> 48);
        bytes[2] = (byte) (x >>> 40);
        bytes[3] = (byte) (x >>> 32);
        bytes[4] = (byte) (x >>> 24);
        bytes[5] = (byte) (x >>> 16);
        bytes[6] = (byte) (x >>> 8);
        bytes[7] = (byte) (x);
        return bytes;
    }

    //Can set the parameters
    int sampleRate = 16000;//set sampling rate in Hz
    /**
     * At 16000 Hz, mono and 16-bit samples, audio arrives at 32000 bytes per second.
     */
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;//set mono or stereo
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//set 8 or 16bit sampling
    /**
     * Field initializers run in order, so sampleRate, channelConfig and audioFormat must stay
     * above this line and above recorder. getMinBufferSize returns a negative error code for an
     * unsupported combination.
     */
    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);


    /**
     * Built when AudioRecorder is constructed, before any recording starts. The same bufferSize
     * also sizes each read below.
     */
    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);


    private void startRecording() {


        // Set before the thread starts, so the loop's first check sees true.
        isRecording = true;//turn on recording

        // Covers only creating and starting the thread. Exceptions thrown inside run never reach
        // this catch.
        try {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            recorder.startRecording();//start recording

                            while (isRecording) {
                                byte[] data = new byte[bufferSize];//set a byte size to store your buffer, you could plot or run FFT on your buffer
                                // read blocks until data arrives, so a cleared isRecording is
                                // noticed only after the current buffer fills.
                                recorder.read(data, 0, data.length);//reading buffer
                            }

                            // stop and release run on the recording thread once the loop ends. A
                            // released AudioRecord cannot start again, so each AudioRecorder can
                            // record only once.
                            recorder.stop();//stop recording
                            recorder.release();//release object
                        }
                    }).start();
        } catch (Exception ex) {

        }


    }
}

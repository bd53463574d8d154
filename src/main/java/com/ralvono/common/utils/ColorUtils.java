package com.ralvono.common.utils;

import android.util.Log;

@SuppressWarnings("UnnecessaryLocalVariable")
public class ColorUtils
{
    private static final String LOG_TAG = "ColorUtils";

    private static boolean CAN_LOG_COLORS = false;

    /**
     * Converts NV21 to ARGB_8888. Layout is frameSize Y bytes, then one interleaved V,U row per
     * two Y rows, with one pair per two pixels. input needs at least frameSize*3/2 bytes and
     * output needs frameSize ints.
     */
    static public void convertYUV420SP2RGB(byte[] input, int[] output, int width, int height)
    {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++)
        {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;

            for (int i = 0; i < width; i++, yp++)
            {
                try
                {
                    int y = (0xff & ((int) input[yp])) - 16;

                    if (y < 0)
                    {
                        y = 0;
                    }

                    if ((i & 1) == 0)
                    {
                        v = (0xff & input[uvp++]) - 128;
                        u = (0xff & input[uvp++]) - 128;
                    }

                    // Fixed point with 10 fraction bits, so 1192/1024 ≈ 1.164. Clamping to 262143
                    // (2^18-1) keeps each channel within 8 integer bits.
                    int y1192 = 1192 * y;
                    int r = (y1192 + 1634 * v);
                    int g = (y1192 - 833 * v - 400 * u);
                    int b = (y1192 + 2066 * u);

                    if (r < 0)
                    {
                        r = 0;
                    }
                    else if (r > 262143)
                    {
                        r = 262143;
                    }

                    if (g < 0)
                    {
                        g = 0;
                    }
                    else if (g > 262143)
                    {
                        g = 262143;
                    }

                    if (b < 0)
                    {
                        b = 0;
                    }
                    else if (b > 262143)
                    {
                        b = 262143;
                    }

                    // The shifts move bits 10..17 of each channel into its byte. Example: a white
                    // Y byte of 235 gives 219*1192 = 261048, and 261048 >> 10 = 254.
                    output[yp] = ((0xff000000) | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
                }
                catch (Exception e)
                {
                    // Any index error stops the conversion, and later pixels keep their old
                    // values.
                    Log.e(LOG_TAG, LOG_TAG + " - convertYUV420SP2RGB - Exception: ", e);
                    return;
                }
            }
        }
    }
    

    private static final int Y_FACTOR = 1192;
    private static final int C1C3 = 653600;
    private static final int C1 = 1634;
    private static final int C2 = 833;
    private static final int C4 = 2066;
    private static final int C2C4 = 1720978;
    private static final int C1C4 = 3375844;
    private static final int C3 = 400;
    private static final int SUM = 5750422;
    
    /**
     * Convertir una ventana de YUV420SP NV21 a RGB ARGB8888
     * y rotarla 90º
     * 
     * @param yuv: Imagen en formato YUV
     * @param rgb: Imagen en formato ARGB 8888
     * @param width: Ancho de la imagen original
     * @param height: Alto de la imagen original
     * @param portrait: Indica si la imagen es vertical
     */
    public static void convertYUV420SP2RGBAndRotate90(byte[] yuv, int[] rgb, int width, int height, boolean portrait)
    {
    	int sp = 0, i, j, R, G, B, Y, Cr = 0, Cb = 0, ux;
        final int frameSize = width * height;
        final int yEnd = frameSize; //The End of the Y Buffer
        int uvStart, vu; //Starting points, offsets

        // Same decoding as convertYUV420SP2RGB; only the destination index differs.
        for (j = 0; j < height; j++)
        {
            sp = j * width;                      //Start of new source Y row
            vu = uvStart = yEnd + (j >> 1) * width; //Get the Cr Cb addresses
            ux = 0;

            for (i = 0; i < width; i++, ux++, sp++)
            {
                try
                {
                    Y = (0xff & yuv[sp]) - 16;          //y Value
                    if (Y < 0)  Y = 0;
                    if ((ux & 1) == 0)
                    { //Even/Odd x offset
                        Cr = (0xff & yuv[vu++]) - 128;        //Get the Cr Component
                        Cb = (0xff & yuv[vu++]) - 128;        //Get the Cb Component
                    }

                    Y *= Y_FACTOR;
                    R = Y + C1 * Cr; 
                    G = Y - C2 * Cr - C3 * Cb;
                    B = Y + C4 * Cb;

                    //The following will also cut colors > 255 or < 0
                    R = (R < 0) ? 0 : ((R > 262143) ? 262143 : R); 
                    G = (G < 0) ? 0 : ((G > 262143) ? 262143 : G);
                    B = (B < 0) ? 0 : ((B > 262143) ? 262143 : B);

                    rgb[portrait ? (height-sp%height-1) * width + sp / height : width - sp / height - 1 + sp % height * width] = 
                    	(0xff000000 | ((R << 6) & 0xff0000) | ((G >> 2) & 0xff00) | ((B >> 10) & 0xff));
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, LOG_TAG + " - convertYUV420SP2RGBAndRotate90 - Exception: ", e);
                    return;
                }
            }
        }
    }
    
	/**
	 * Convert ARGB to YUV 420 SemiPlanar
	 * 
	 * @param argb: Array of colors
	 * @param yuv: Array of YUV 
	 */
	public static void convertRGBtoYUV420SP(int[] argb, byte[] yuv, int width, int height) 
	{
		final int frameSize = width * height;

		int Y, U, V, R, G, B;
		int yIndex = 0;
		int uvIndex = frameSize;
		int argb_position = 0;

		int i, j;

		for (j = 0; j < height; j++) 
		{
			for (i = 0; i < width; i++) 
			{
				R = (argb[argb_position] & 0xff0000) >> 16;
				G = (argb[argb_position] & 0xff00) >> 8;
				B = (argb[argb_position] & 0xff) >> 0;

				// well known RGB to YUV algorithm
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				// NV21 has a plane of Y and interleaved planes of VU each
				// sampled by a factor of 2
				// meaning for every 4 Y pixels there are 1 V and 1 U. Note the
				// sampling is every other
				// pixel AND every other scanline.
				yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
				// argb_position % 2 matches column parity only when width is even. V is written
				// before U, as NV21 orders them.
				if (j % 2 == 0 && argb_position % 2 == 0) {
					yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
					yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
				}
				
				argb_position++;
			}
		}
		
		CAN_LOG_COLORS = false;
	}
	
	/**
	 * Method to change the color mode from yuv nv21 to yuv semi planar.
	 */
	public static byte[] NV21toYUV420SemiPlanar(final byte[] input, final byte[] output, final int width, final int height)
	{
		final int frameSize = width * height;
		final int qFrameSize = frameSize/4;

		System.arraycopy(input, 0, output, 0, frameSize); // Y

		// Swaps each V,U pair to U,V over frameSize/2 chroma bytes; for a 4x2 frame that is bytes
		// 8..11. Both bytes are read before either is written, so input and output may be the same
		// array.
		for (int i = 0; i < 2*qFrameSize; i+=2)
		{
			// permuter u et v
			byte v = input[frameSize+i];
			byte u = input[frameSize+i+1];

			// inserer
			output[frameSize+i] = u;
			output[frameSize+i+1] = v;
		}

		return output;
	}

	/**
	 * Method to change the color mode from YUV NV21 to YUV Planar.
	 *
	 * @return U first and then V. Opposite of SemiPlanar.
	 */
	public static byte[] NV21toYUV420Planar(final byte[] input, final byte[] output, final int width, final int height)
	{
		final int frameSize = width * height;
		final int qFrameSize = frameSize/4;

		System.arraycopy(input, 0, output, 0, frameSize); // Y

		// Splits the interleaved chroma into a U plane and then a V plane, each qFrameSize bytes.
		// Writes land on input bytes still to be read, so input and output must be distinct
		// arrays.
		for (int i = 0; i < qFrameSize; ++i)
		{
			// permuter u et v
			byte v = input[frameSize+2*i];
			byte u = input[frameSize+2*i+1];

			// inserer
			output[frameSize+i+qFrameSize] = v;
			output[frameSize+i] = u;
		}

		return output;
	}
}

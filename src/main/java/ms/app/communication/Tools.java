/*
 * Builds lowercase hex strings, either random or from a byte array.
 */
package ms.app.communication;

import java.util.Random;

public class Tools
{
	
	/**
	 * Each digit is the low 4 bits of a fresh random int; a zero or negative length gives "".
	 */
	public static String generateHexString(int length)
	{
		String ret_str = "";
		Random rnd = new Random();
		for(int i = 0; i < length; ++i)
			ret_str += Integer.toHexString(rnd.nextInt() & 0xF);
		return ret_str;
	}
	
    /**
     * Pads single digits with 0: byte 0x0A gives "0a" and -1 gives "ff".
     */
    public static String toHexString(byte [] data_array)
    {
        String ret_str = "";
        for(int i = 0; i < data_array.length; ++i)
        {
            String tmp_str = Integer.toHexString(data_array[i] & 0xFF);
            if(tmp_str.length() < 2)
                ret_str += "0";
            ret_str += tmp_str;
        }
        return ret_str;
    }
}

/*
 * Decodes a binary catalog stream into MediaData items. The stream opens with a 4-byte
 * little-endian total length and one type byte. Records of that type then follow until the counted
 * bytes reach the length or cancel is called. Each record is a fixed sequence of UTF-8 strings,
 * each prefixed by a one-byte length, and little-endian 2- or 4-byte integers. Both read helpers
 * advance the shared bytes_was_read counter that ends the loop.
 */
package ms.app.data;

import java.io.BufferedInputStream;
import java.util.Vector;

import ms.app.Constants;

public class Parser implements Constants
{
	/**
	 * Set by cancel. parse resets it on entry and checks it only between records, so a record
	 * already started is finished.
	 */
	private boolean canceled = false;
	/**
	 * Running count of bytes consumed from the stream, advanced by both read helpers. parse
	 * compares it with the declared length to decide when to stop.
	 */
	public int bytes_was_read;
	
	public void cancel()
	{
		canceled = true;
	}
	
	public Vector<MediaData> parse(BufferedInputStream bis)
	{
		Vector<MediaData> data = new Vector<MediaData>();
		try
		{
			canceled = false;
			// The declared length includes the header: a value of 50 stops the loop once 50 bytes
			// are counted. If the 4 bytes cannot be read, readInt returns 0 and no record is
			// parsed.
			int length = readInt(readDataBytes(bis, 4), 0);
			
			
			// One type byte governs every record in the stream.
			int type = bis.read();
			
			MediaData item;

			// Set explicitly to the 4 length bytes plus the type byte, replacing what
			// readDataBytes counted.
			bytes_was_read = 5;
			while(!canceled && bytes_was_read < length)
			{
				switch(type)
				{
				case 1:
					item = parseArtist(bis);
					break;
				case 2:
					item = parseGenre(bis);
					break;
				case 3:
					item = parseAlbum(bis);
					break;
				case 4:
					item = parseTrack(bis);
					break;
				default:
					// unknown type: nothing more can be read
					return data;
				}
				// A record whose fields could not all be read comes back null and is left out, but
				// the loop continues.
				if(item != null)
					data.add(item);
			}			
		}
		catch(Exception ex)
		{
			System.out.print("parse : " + ex);
		}
		return data;
	}
	/**
	 * Album record: name string, 2-byte track count, genre string, artist string, then a 4-byte
	 * id. A missing field yields null, while an exception returns the partly filled item.
	 */
	public MediaData parseAlbum(BufferedInputStream bis)
	{
		MediaData info = new MediaData();
		try
		{
			info.id_type = 3;
			byte[] buff = readBytesData(bis);
			if (buff == null)
			{
				info = null;
			}
			else
			{
				if (buff.length > 0)
					info.album = readUTF8String(buff, 0, buff.length);
				else
					info.album = "";
				
				{
					buff = readDataBytes(bis, 2);
					if (buff == null)
					{
						System.out.print("err6");
						info = null;
					}
					else
					{
						info.tracks = readInt2Bytes(buff, 0);
						buff = readBytesData(bis);
						if (buff == null)
						{
							info = null;
						}
						else
						{
							if (buff.length > 0)
								info.genre = readUTF8String(buff, 0, buff.length);
							else
								info.genre = "";
							
							{
								buff = readBytesData(bis);
								if (buff == null)
								{
									info = null;									
								}
								else
								{
									if (buff.length > 0)
										info.artist = readUTF8String(buff, 0, buff.length);
									else
										info.artist = "";
									
									{
										buff = readDataBytes(bis, 4);
										if (buff == null)
										{
											System.out.print("err6");
											info = null;
										}
										else
											info.id = readInt(buff, 0);
									}
								}
							}
						}
					}
				}				
			}
		}
		catch(Exception ex)
		{
			System.out.print("parseAlbum: " + ex);
		}
		return info;
	}
	/**
	 * Artist record: a name string, then a 4-byte id.
	 */
	public MediaData parseArtist(BufferedInputStream bis)
	{
		MediaData info = new MediaData();
		try
		{
			info.id_type = 1;
			byte[] buff = readBytesData(bis);
			if (buff == null)
			{
				info = null;
			}
			else
			{
				if (buff.length > 0)
					info.artist = readUTF8String(buff, 0, buff.length);
				else
					info.artist = "";
				
				{
					buff = readDataBytes(bis, 4);
					if (buff == null)
					{
						System.out.print("err16");
						info = null;
					}
					else
						info.id = readInt(buff, 0);
				}
			}
		}
		catch(Exception ex)
		{
			System.out.print("parseSinger: " + ex);
		}
		return info;
	}
	/**
	 * Genre record: a name string, then a 4-byte id.
	 */
	public MediaData parseGenre(BufferedInputStream bis)
	{
		MediaData info = new MediaData();
		try
		{
			info.id_type = 2;
			byte[] buff = readBytesData(bis);
			if (buff == null)
			{
				System.out.print("err 1");
				info = null;
			}
			else
			{
				if (buff.length > 0)
					info.genre = readUTF8String(buff, 0, buff.length);
				else
					info.genre = "";
				
				{
					buff = readDataBytes(bis, 4);
					if (buff == null)
					{
						System.out.print("err8");
						info = null;
					}
					else
						info.id = readInt(buff, 0);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("parseGenre: " + ex);
		}
		return info;
	}
	/**
	 * Track record: name, artist and album strings, then a 2-byte duration and 4-byte size, id and
	 * price. These are followed by a genre string, then 4-byte singer and album ids. Unlike the
	 * other record parsers, an exception here returns null.
	 */
	public MediaData parseTrack(BufferedInputStream bis)
	{
		MediaData info = new MediaData();
		try
		{
			info.id_type = 4;
			byte[] buff = readBytesData(bis);
			if (buff == null)
			{				
				System.out.print("parseTrack> err 1");
				info = null;
			}
			else
			{
				if (buff.length > 0)
					info.name = readUTF8String(buff, 0, buff.length);
				else
					info.name = "";
				
				{
					buff = readBytesData(bis);
					if (buff == null)
					{
						System.out.print("parseTrack> err 2");
						info = null;
					}
					else
					{
						if (buff.length > 0)
							info.artist = readUTF8String(buff, 0, buff.length);
						else
							info.artist = "";
						
						{
							buff = readBytesData(bis);							
							if (buff == null)
							{
								System.out.print("parseTrack> err3 ");
								info = null;
							}
							else
							{
								if (buff.length > 0)
									info.album = readUTF8String(buff, 0, buff.length);
								else
									info.album = "";
								
								{
									buff = readDataBytes(bis, 2);									
									if (buff == null)
									{
										System.out.print("parseTrack> err4");
										info = null;
									}
									else
									{
										info.track_duration = readInt2Bytes(buff, 0);
										buff = readDataBytes(bis, 4);
										if (buff == null)
										{
											System.out.print("parseTrack> err5");
											info = null;
										}
										else
										{
											info.track_size = readInt(buff, 0);
											buff = readDataBytes(bis, 4);
											if (buff == null)
											{
												System.out.print("parseTrack> err6");
												info = null;
											}
											else
											{
												info.id = readInt(buff, 0);
												buff = readDataBytes(bis, 4);
												if (buff == null)
												{
													System.out.print("parseTrack> err7");
													info = null;
												}
												else
												{
													info.price = readInt(buff,0);
													buff = readBytesData(bis);
													if (buff == null)
													{
														System.out.print("parseTrack> err8");
														info = null;
													}
													else
													{
														if (buff.length > 0)
															info.genre = readUTF8String(buff, 0, buff.length);
														else
															info.genre = "";
														buff = readDataBytes(bis, 4);
														if (buff == null)
														{
															System.out.print("parseTrack> err10");
															info = null;
														}
														else
														{
															info.singer_id =  readInt(buff, 0);	
															buff = readDataBytes(bis, 4);																															
															if (buff == null)
															{
																System.out.print("parseTrack> err10");
																info = null;
															}
															else
															{
																info.album_id =  readInt(buff, 0);	
															}
														}
													}
												}	
											}
										}
									}
								}								
							}
						}						
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.print("parseTrack: " + ex);
			return null;
		}
		return info;
	}		
	
	/**
	 * Makes a single read call. End of stream gives null with the counter unchanged. A short read
	 * advances the counter by the bytes actually read and still gives null.
	 */
	public byte [] readDataBytes(BufferedInputStream is, int num_bytes)
	{
		byte[] buff = new byte[num_bytes];		
		try
		{				
			int  read_bytes  = is.read(buff);
			if (read_bytes == -1)
			{
				buff = null;
			}			
			else
			{
				bytes_was_read += read_bytes;
				if(read_bytes != num_bytes)
				{
					buff = null;
				}
			}
		}
		catch(Exception ex)
		{
			buff = null;
		}
		return buff;
	}
	/**
	 * Reads a one-byte length from 0 to 255, then that many bytes. A length of 3 followed by three
	 * bytes returns those bytes and adds 4 to the counter. A zero length gives an empty array
	 * rather than null, which is why callers test buff.length before decoding.
	 */
	public byte [] readBytesData(BufferedInputStream bis)
	{
		byte [] buff = null;
		try
		{
			int read_bytes;
			int length = bis.read() & 0xFF; // length of data
			bytes_was_read++;
			if (length < 0)
			{
				System.out.print("length is low: " + length);
				buff = null;
			}
			else
			{
				buff = new byte [length]; // read data
				read_bytes  = bis.read(buff, 0, length);
				if (read_bytes == -1)
				{
					System.out.print("read_bytes == - 1");
					buff = null;
				}
				else
				{
					bytes_was_read += read_bytes;
					if (read_bytes != length)
					{
						System.out.print("read_bytes != length");
						buff = null;
					}
				}
			}
		}
		catch(Exception ex)
		{	
			System.out.print("parseSinger: " + ex);
			buff = null;
		}
		return buff;
	}	
	/**
	 * Returns "" when decoding throws, for example when start and length fall outside the array.
	 */
	public static synchronized String readUTF8String(byte [] data, int start, int length)
	{
		String ret_str = "";
		try
		{
			ret_str = new String(data, start, length, "UTF-8");
		}
		catch(Exception ex)
		{
			System.out.println("readUTF8String: " + ex);
		}
		return ret_str;
	}
	/**
	 * Unsigned little-endian 16-bit value: bytes 0x10, 0x02 give 0x0210, which is 528. Returns 0
	 * if fewer than two bytes remain from start.
	 */
	public synchronized static int readInt2Bytes(byte [] data, int start)
	{
		if(data == null || start + 1 >= data.length)
		{
			return 0;
		}
		else
		{			
			return (((data[start+1] & 0xFF) << 8) | (data[start] & 0xFF));
		}
		
	}
	/**
	 * Signed little-endian 32-bit value: 01 00 00 00 gives 1 and FF FF FF FF gives -1. The top
	 * byte needs no mask because shifting by 24 drops its sign-extension bits. Returns 0 if fewer
	 * than four bytes remain.
	 */
	public synchronized static int readInt(byte [] data, int start)
	{
		if(data == null || start + 3 >= data.length)
		{
			
			return 0;
		}
		else
		{
			
			return ((data[start+3] << 24) | ((data[start+2] & 0xFF) << 16) | 
				    ((data[start+1] & 0xFF) << 8) | (data[start] & 0xFF) );
		}
	}
}

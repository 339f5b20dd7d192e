package com.elmerio.promotion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Stores one image or one text string as record 1 of a named record store.
 */
public final class ImageStore
{
	private RecordStore textStore= null;
	private RecordStore imageStore;
    /**
     * Saves an image to flash memory
     * @param storeName name of the recordStore
     * @param image image to be saved
     * @return true if save succeeded, else returns false
     */
    public final boolean saveImage(String storeName, Image image)
    {
        try
        {
            // Opening creates the store if missing; a step that fails closes it before returning false.
            imageStore= RecordStore.openRecordStore(storeName, true);    
            int width= image.getWidth();
            int height= image.getHeight();
            
            // Width and height were already read above, so a null image fails there with an
            // exception before this check.
            if(image == null || width < 0 || height < 0)
            {
                throw new IllegalArgumentException("Check arguments");
            }
            
            int[] rgb= new int[width * height];
            try
            {
                image.getRGB(rgb, 0, width, 0, 0, width, height);
            }
            catch (Exception e)
            {
                imageStore.closeRecordStore();
                return false;
            }
            
            try
			{
            	ByteArrayOutputStream byteOut= new ByteArrayOutputStream();
				DataOutputStream out= new DataOutputStream(byteOut);
				// Record layout is the store name as UTF (a 2-byte length and its bytes), then
				// each pixel as a 4-byte int; a 50x50 image becomes 10,000 pixel bytes plus the
				// name.
				out.writeUTF(storeName);
				
				for (int i= 0; i < rgb.length; i++)
	            {
	                out.writeInt(rgb[i]);
	            }
				// Record 1 is overwritten when present, so each store holds at most one image.
				if(imageStore.getNumRecords()== 0)
				{
					imageStore.addRecord(byteOut.toByteArray(),0,byteOut.toByteArray().length);
				}
				else
				{
					imageStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
				}
            }
			catch (RecordStoreNotFoundException error)
			{
	            imageStore.closeRecordStore();
	            return false;
			}
            catch (RecordStoreException error)
			{
            	imageStore.closeRecordStore();
            	return false;
			} 
            catch (IOException error)
			{
			    imageStore.closeRecordStore();
			    return false;
			}
            
			imageStore.closeRecordStore();
            return true;
        }
        catch (RecordStoreException error)
		{
            error.printStackTrace();
			return false;
		}
    }

    /**
     * Load an image from flash memory
     * @param storeName name of the recordStore
     * @return Image from the flash memory
     */
    public final Image loadImage(String storeName, int width, int height)
    {
        DataInputStream din = null;
        try
        {
            RecordStore store= RecordStore.openRecordStore(storeName, true);    

            int n;
            try
            {
                n = store.getNumRecords();
                
                for (int i= 1; i < n+1; i++)
                {
                    if(store.getRecord(i)!= null)
                    {
                        byte[] record= store.getRecord(i);
                        ByteArrayInputStream byteIn= 
                            new ByteArrayInputStream(record);

                        din = new DataInputStream(byteIn);   
                        String name = din.readUTF();
                        // pixels follow the UTF name (2-byte length prefix + bytes), 4 bytes each
                        int[] pixel = new int[(record.length - name.getBytes().length -2)/4];
                        for (int k = 0; k<pixel.length; k++)
                        {
                            pixel[k] = din.readInt();
                        }

                        // The record must hold width * height pixels.
                        Image image= Image.createRGBImage(pixel, width, height, true);
                        byteIn.reset();
                        din.close();
                        // Returns the first readable record.
                        return image;
                    }
                }
            }
            catch (IOException error)
            {
                error.printStackTrace();
            }
            catch (RecordStoreException error)
            {
                error.printStackTrace();
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException error)
        {
            error.printStackTrace();
        }
        return null;
    }
	/**
	 * Saves text as the first record of the given record store.
	 * @param text text to be saved
	 * @param storeName name of the recordStore
	 */
	public final void saveText(String text, String storeName)
	{
		try
		{
			this.textStore= RecordStore.openRecordStore(storeName, true);
			byte[] data=  text.getBytes();
			
			// First save adds record 1; later saves replace it.
			if(textStore.getNumRecords()== 0)
			{
				textStore.addRecord(data,0,data.length);
			}
			else
			{
				textStore.setRecord(1, data, 0, data.length);
			}
			textStore.closeRecordStore();
		}
		catch (RecordStoreException error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Returns null for an empty store, the record text otherwise, and "" if opening or reading
	 * fails.
	 */
	public final String loadText(String storeName)
    {
	    System.out.println("open"+ storeName);
		String result= "";
        try
        {
		    this.textStore= RecordStore.openRecordStore(storeName, true);
			if(textStore.getNumRecords()== 0)
			{
			    textStore.closeRecordStore();
			    return null;
			}
			byte[] record= textStore.getRecord(1);
			result= new String(record,0,record.length);
			textStore.closeRecordStore();
        }
        catch (RecordStoreException error)
		{
            System.out.println(error + "problem" + storeName);
			error.printStackTrace();
		}
		return result;
    }
}

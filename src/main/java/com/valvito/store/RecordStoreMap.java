package com.valvito.store;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreMap {
	private char separator = '|';
	private String storeName;
	private int spare = 0;
	private Hashtable []tables;	
	
	public RecordStoreMap(String storeName, int extraTables) throws RecordStoreException {
		this.storeName = storeName;
		tables = new Hashtable[1];
		
		for (int i=0; i<tables.length; i++) {
			tables[i] = new Hashtable();
		}		
	}

	
	public final String get(String key) {
		return (String)tables[0].get(key);
	}
	

	public final void put(String key, String value) {
		if (value == null)
			value = "";
		tables[0].put(key, value);
	}

	
	public final void save() throws RecordStoreException {			
		RecordStore recordStore = null;
		RecordEnumeration re = null;
		
		try {
			recordStore = RecordStore.openRecordStore(storeName+0, true);

			re = recordStore.enumerateRecords(null, null, false);
			
			while (re.hasNextElement()) {
				recordStore.deleteRecord(re.nextRecordId());
			} 
			
			for (Enumeration keys=tables[0].keys(); keys.hasMoreElements(); ) {
				String key=(String)keys.nextElement();
				String value=get(key);
				String mixed = key + separator + value;
				byte [] b = mixed.getBytes();
				
				// Append Record
				recordStore.addRecord(b, 0, b.length);
			}
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
	}
	

	public final Hashtable load() {		
		try {
			RecordStore recordStore = null;
			RecordEnumeration re = null;
			int i;
	
	
			tables[0].clear();
			try {
				recordStore = RecordStore.openRecordStore(storeName+0, true);
				
				for (re = recordStore.enumerateRecords(null, null, false); re.hasNextElement(); ) {
					byte []b = re.nextRecord();
					String keyValue = new String(b);
					i = keyValue.indexOf(separator);
					put(keyValue.substring(0, i), keyValue.substring(i+1));
				}
			}
			finally {
				if (re != null) {
					re.destroy();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		}
		catch (RecordStoreException exception) {
		    System.out.println("ERROR: in getAllRecords()");
		}
		return tables[0];
	}
	
    /**
     * Scales an image to the given dimensions
     * 
     * @param image The image to be scaled
     * @param destinationWidth The desired width of the scaled instance, in pixels
     * @param destinationHeight The desired height of the scaled instance, in pixels
     * @return the scaled image
     */
    public static Image resizeImage(Image image,
                                  int destinationWidth,
                                  int destinationHeight){

        int oldWidth = image.getWidth();
        int oldHeight = image.getHeight();

        int[] rgbData = new int[destinationWidth * destinationHeight];

        int[] rawInput = new int[oldWidth * oldHeight];
        image.getRGB(rawInput, 0, oldWidth, 0, 0, oldWidth, oldHeight);
        for (int y = 0; y < destinationHeight; y++) {
            int row = y * destinationWidth;
            int truncatedY = y * oldHeight / destinationHeight;
            for (int x = 0; x < destinationWidth; x++) {
                int truncatedX = x * oldWidth / destinationWidth;
                rgbData[row + x] = rawInput[truncatedX + truncatedY * oldWidth];
            }
        }    
        return Image.createRGBImage(rgbData, destinationWidth, destinationHeight, true);
    }	

	/**
	 * Scales an image to the given dimensions
	 * 
	 * @param fileName The image file to load and scale
	 * @param scaleWidth The amount to scale the image; 100= full size
	 * @param scaleHeight The amount to scale the image; 100= full size
	 * @param incrementSteps The step size to scale images by, this will cause the image to be scaled in multiples of the step size.
	 * This allows the XY to step when scrolling on screen, 0= no stepping just return scaled image.
	 * @return the scaled image
	 */
	public static Image scaleImage(String fileName, int scaleWidth, int scaleHeight, int incrementSteps, int apply) {
		if ( (scaleWidth == 100) && (scaleHeight == 100) ) {
			return loadImage(fileName);
		}
		else {
			if (incrementSteps <= 0) {
				incrementSteps = 1;
			}
			
			Image originalImage = loadImage(fileName);
			int newWidth, newHeight;
			
			
			newWidth = (int)(originalImage.getWidth() / 100f * scaleWidth);
			newWidth = (int)((float)newWidth / incrementSteps);
			newWidth *= incrementSteps;
			newHeight = (int)(originalImage.getHeight() / 100f * scaleHeight);
	
			return resizeImage(originalImage, newWidth, newHeight);
		}
	}	

	 public static Image loadImage(String fileName) {
	        if (!fileName.startsWith("/")) {
	            fileName = "/"+fileName;
	        }		
		 Image image = null;
		try {
		    image = Image.createImage(fileName);
		}
		catch (Exception e) { 
			try {
			    image = Image.createImage(fileName + ".png");
			}			
			catch (IOException err) {
				try {
				    image = Image.createImage(fileName + ".jpg");
				}			
				catch (IOException err3) {    
					System.out.println("ERROR: loading logoImage "+fileName);
				}
			}
	    }
		return image;
		
    }	    
}

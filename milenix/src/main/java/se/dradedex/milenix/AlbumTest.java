/*
 * Runs one album build from the command line. The constructor sets the source folder, thumbnail
 * size and slides on an AlbumBean, registers a listener that prints progress for each image, then
 * makes the album and exits.
 */
package se.dradedex.milenix;

import java.io.File;

public class AlbumTest{

    AlbumBean ab = new AlbumBean();

    public AlbumTest(){
        try{
            jbInit();
            ab.makeAlbum();
            // Reached only when makeAlbum returns normally; after an exception the trace is
            // printed and this code does not exit.
            System.exit(0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void main(String[] args){
        new AlbumTest();
    }

    private void jbInit() throws Exception{
        ab.setDirectory("E:\\Kodak kameran\\Hundfjallet01\\landskap");
        ab.setThumbSize("120 x 120");
        ab.setSlides(true);
        ab.addAlbumBeanListener(new AlbumBeanListener(){

			public void imageProcessingStarted(AlbumBeanEvent e){
				ab_imageProcessingStarted(e);
			}

			public void imageProcessingFinished(AlbumBeanEvent e){
				ab_imageProcessingFinished(e);
			}

			public void errorOccured(Throwable t, File f){
			}
        	
        });
    }

    void ab_imageProcessingStarted(AlbumBeanEvent e){
        // Prints without a newline so the matching finished callback ends the line with Done.
        System.out.print("Processing " + e.directory + " (" + e.imageNum + "/" + e.imageSum + ")...");
    }

    void ab_imageProcessingFinished(AlbumBeanEvent e){
        System.out.println("Done");
    }
}

/*
 * IOException whose message shows, as HTML, the chain of visited folders that led back to a folder
 * already visited, with the repeated folder marked red. The visited set is stored by reference and
 * is read only when getMessage builds the text.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

/**
     * CircularFolderReferenceException occurs when a circular folder reference is detected,
     * i.e. when a folder is reached again through the folders already visited.
     */
class CircularFolderReferenceException extends IOException {

        private File newFolder;
        private LinkedHashSet<File> visitedFolders;

        public CircularFolderReferenceException(File newFolder, LinkedHashSet<File> visitedFolders){
            this.newFolder = newFolder;
            this.visitedFolders = visitedFolders;
        }

        @Override
        public String getMessage() {
             return "<html>Circular folder reference: " + getPath() + ". Delete referencing folder link!</html>";
        }
        
        private String getPath(){
            StringBuilder path = new StringBuilder();
            // The set keeps insertion order, so names appear in visit order, each followed by a
            // slash.
            for(File folder : visitedFolders){
                if(folder.equals(newFolder)){
                    path.append("<font color='red'>" + folder.getName() + "</font>");
                }else{
                    path.append(folder.getName());
                }
                path.append('/');
            }
            // The repeated folder closes the path. For example, visited a, b, c with b repeated
            // gives a/b/c/b, with both b's red.
            path.append("<font color='red'>" + newFolder.getName() + "</font>");
            return path.toString();
        }
    }

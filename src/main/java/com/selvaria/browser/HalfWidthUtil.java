/*
 * Decides whether a stereo video stores each view at half width. It tries the file name first,
 * then a leia3d_format tag, then a leia3d_width_per_view tag, and finally the frame's aspect
 * ratio.
 */
package com.selvaria.browser;

import java.io.File;

public class HalfWidthUtil {

    private HalfWidthUtil() {}

    public static boolean checkVideoHalfWidth(
            File file,
            String comments,
            int width,
            int height){
        String fileName = file.getName();

        if (fileName.matches(".*_half.*")) {
            return true;
        }else if(fileName.matches(".*_full.*")){
            return false;
        }

        int widthPerView = -1;

        // Tags are split on ';'. A format tag returns at once, even when a width tag came earlier.
        if (comments.contains("leia3d_width_per_view") || comments.contains("leia3d_format")) {
            String[] tags = comments.split(";");
            for (String tag : tags) {
                if(tag.contains("leia3d_format=")) {
                    return !tag.split("=")[1].equals("full_width");
                }

                if (tag.contains("leia3d_width_per_view=")) {
                    widthPerView = Integer.parseInt(tag.split("=")[1]);
                }
            }
        }

        // Example with no name hint or tags: 1920x1080 gives a ratio of 1.78, which is under 2.5,
        // so half width; 3840x1080 gives 3.56, so full width.
        if(widthPerView > -1){
            if(widthPerView < height){
                return (float)widthPerView / (float)height < 1.0f;
            }
            else{
                return (float)width / (float)height < 2.5f;
            }
        }
        else if(width == 0 || height == 0){
            return true;
        }
        else{
            return (float)width / (float)height < 2.5f;
        }
    }
}

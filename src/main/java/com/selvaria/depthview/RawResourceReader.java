package com.selvaria.depthview;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RawResourceReader
{
    private RawResourceReader()
    {
        //static
    }

    /**
     * Appends '\n' after every line, including the last. '\r\n' endings come out as '\n'. An
     * IOException is rethrown unchecked. The resource stream is closed in either case.
     */
    static String readTextFileFromRawResource(final Context context,
                                              final int resourceId)
    {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        StringBuilder body = new StringBuilder();

        try (bufferedReader)
        {
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        return body.toString();
    }
}

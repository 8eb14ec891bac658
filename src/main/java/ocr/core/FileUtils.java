/*
 * Holds the file helpers used by the OCR code. initStorage sets storageDir to an iOcr folder
 * inside the app's external documents folder and creates it, copyAssets copies an asset folder
 * tree onto disk by recursing into subfolders and passing each file to copyAsset, and modelLimits
 * holds the image bounds that the predictor reads when scaling. storageDir is null until
 * initStorage runs, so any path built from it needs that call first. Copy errors are printed and
 * swallowed, so a caller gets no signal that a copy is partial.
 */
package ocr.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /**
     * Null until initStorage runs, then an absolute path ending in the iOcr folder.
     */
    public   static  String storageDir = null;
    /**
     * 检查配置目录存在
     */
    public  static  void   initStorage( Context context )
    {
        //获取根目录
        storageDir = context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + File.separator + "iOcr";
        // A failed mkdirs is only logged; storageDir stays set, so later writes into it fail on
        // their own.
        File folder = new File( storageDir );
        if ( !folder.exists() )
        {
            if ( !folder.mkdirs() )
            {
                Log.e("Predictor","Make dir failed");
            }
        }
    }

    /**
     * Copies the specified asset directory into the target directory.
     *
     * @param context  上下文对象，安卓系统负责传递
     * @param assetDir 源资产名称
     * @param targetDir 目标文件目录
     */
    public static void copyAssets( Context context, String assetDir, String targetDir )
    {
        // Empty names return at once; a null name throws here, before the try block, because
        // isEmpty is called on it.
        if ( assetDir.isEmpty() || targetDir.isEmpty() )
        {
            return;
        }
        try
        {
            if ( !new File( targetDir ).exists() )
            {
                new File( targetDir ).mkdirs();
            }
            String[] children = context.getAssets().list ( assetDir );
            for ( String child : children )
            {
                String assetChild = assetDir + File.separator + child;
                String targetChild = targetDir + File.separator + child;
                // asset 路径不在文件系统中，用 asset 列表判断是否为目录
                String[] grandChildren = context.getAssets().list( assetChild );
                // An asset with entries is treated as a folder: for example, models/v2_det with
                // files inside is copied into targetDir/v2_det by a recursive call, and an entry
                // that lists nothing is copied as a file.
                if ( grandChildren != null && grandChildren.length > 0 )
                {
                    copyAssets( context, assetChild, targetChild );
                }
                else
                {
                    copyAsset( context, assetChild, targetChild );
                }
            }
        }
        catch ( Exception e )
        {
            // Any exception ends the whole walk at this point, so sibling entries after the
            // failing one are not copied.
            e.printStackTrace();
        }
    }
    /**
     * 复制 asset 文件 到指定 文件和路径
     * @param context  上下文对象，安卓系统负责传递
     * @param assetFileName  源 asset 文件路径
     * @param targetFileName 目标文件路径
     */
    public static  void copyAsset( Context context, String assetFileName, String targetFileName )
    {
        if ( assetFileName.isEmpty() || targetFileName.isEmpty() )
        {
            return;
        }
        InputStream assetsInputStream = null;
        OutputStream outputStream = null;
        try
        {
            assetsInputStream = new BufferedInputStream( context.getAssets().open( assetFileName ) );
            // The target file is truncated and overwritten, and a failure mid-copy can leave it
            // partial. Its folder is made first: an asset list may name a nested file directly.
            new File( targetFileName ).getParentFile().mkdirs();
            outputStream = new BufferedOutputStream( new FileOutputStream( new File( targetFileName ) ) );
            // 复制一个缓冲区 的字节量
            byte[] buffer = new byte[1024];
            int read;
            // Copies in chunks of at most 1024 bytes until read returns -1 at the end of the
            // stream; only the bytes actually read are written, so a short last chunk is not
            // padded.
            while ( ( read = assetsInputStream.read( buffer ) ) != -1 )
            {
                outputStream.write(buffer, 0, read);
            }
        }
        catch ( FileNotFoundException fileNotFoundException )
        {
            fileNotFoundException.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The output is closed first, which flushes its buffer into the file; each stream
                // is closed only if it was opened.
                if ( outputStream != null )
                    outputStream.close();
                if ( assetsInputStream != null )
                    assetsInputStream.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read by the predictor: index 1 is the channel count passed to the native predictor and index
     * 2 is the largest allowed length, in pixels, of an image's longer side.
     */
    public static final long[] modelLimits  = new long[]
            {
                    1L,
                    3L,             // 通道数
                    960L            // 最大边
            };
}

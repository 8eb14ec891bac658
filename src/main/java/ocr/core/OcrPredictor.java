/*
 * Runs text recognition on bitmaps through a native predictor. initialize copies the model assets
 * into the cache folder and builds the native predictor from a config, loadLabels fills the list
 * that maps the predictor's word indices back to text, and runOcr rotates, scales and converts an
 * image, runs the prediction and turns the returned lines into scored results. runOcr returns null
 * unless nativePredictor exists and the static initialized flag is true, and release clears both.
 * ResultHandler runs on the main looper and, depending on the message, either saves an image and
 * its results under storageDir or plays a short tone.
 */
package ocr.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.idata.ocr.OcrPredictorNative;

import app.common.util.text.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**************************************************************************************************
 * <h1>OCR 预测类，具体操作封装在 OcrPredictorNative 中</h1>
 * 使用方法参考 {@link #runOcr(Bitmap bitmap, int degree )} 的接口注释
 *************************************************************************************************/
public class OcrPredictor
{

    /**
     * Null before initialize and after release; its handle names the native resource, which is
     * freed only while the handle is positive.
     */
    public   OcrPredictorNative nativePredictor = null;
    /**
     * Scratch buffers for the latest runOcr call; both are set back to null once the native
     * predictor has used them.
     */
    public int[]  pixels;
    public float[] normalized;
    /**
     * Maps predictor word indices to text; it is filled by loadLabels and emptied by release.
     */
    public Vector<String> labels  = new Vector<String>();
    /**
     * These hold the most recent rotated source image and its scaled copy; the full-size source is
     * the one passed to predict.
     */
    public Bitmap sourceBitmap = null;
    public Bitmap scaledBitmap = null;
    /**
     * Bound to the main looper, so its messages are handled on the UI thread whichever thread
     * sends them.
     */
    public ResultHandler handler = new ResultHandler( Looper.getMainLooper() );

    /**
     * Static, so it is shared by every instance; runOcr refuses to run while it is false.
     */
    public  static boolean initialized  = false;
    /**
     * Copied into config.deviceType each time initialize runs, so a change takes effect only at
     * the next initialize.
     */
    public static int     backend      = -1;
    public static OcrPredictor instance = new OcrPredictor();

    /*******************************************************************
     * 任务内容，封装识别的图片和结果
     */
    public class OcrTask
    {
        /**
         * Payload of a message whose what is 1: the image is saved as a JPEG and the results are
         * written as text next to it.
         */
        public Bitmap bitmap;
        public ArrayList<OcrResult> results;
    }

    /**
     * 结果转换接口
     *
     */
    public final ArrayList<OcrResult> toOcrResults ( ArrayList<TextLine> boxes )
    {
        ArrayList<OcrResult> ocrResults = new ArrayList<>();
        for (TextLine box : boxes) {
            String text;
            StringBuffer sb = new StringBuffer();
            OcrResult ocrResult = new OcrResult();
            // Each word index selects a label; an index outside the list is logged and becomes a
            // single space, so one bad index does not drop the line. Example: with labels [black,
            // a, b], indices {1, 2, 7} give "ab ".
            for (int i : box.wordIndices) {
                if (i >= 0 && i < labels.size()) {
                    text = labels.get(i);
                } else {
                    Log.e("Predictor", "Word index is not in label list:" + i );
                    text = " ";
                }
                sb.append(text);
            }
            ocrResult.text = sb.toString();
            ocrResult.score = box.score;
            Log.d("Predictor", "ocrResult :" + ocrResult);
            // Relies on OcrResult providing a non-null points list to copy the box corners into.
            for(Point point: box.points) {
                ocrResult.points.add(point);
            }
            ocrResults.add(ocrResult);
        }
        return ocrResults;
    }

    ///////////////////////////////   接  口   ///////////////////////////////
    /**
     * 释放 预测引擎集成资源
     */
    public  void  release()
    {
        if ( nativePredictor != null )
        {
            // A handle of zero or less counts as already freed, and the handle is zeroed right
            // after it is freed, so a second release does not free it again.
            if ( nativePredictor.handle > 0 )
            {
                nativePredictor.release( nativePredictor.handle );
                nativePredictor.handle = 0;
            }
            nativePredictor = null;
        }
        if ( labels != null )
        {
            labels.clear();
        }
        // With the flag cleared, runOcr returns null until setup is done again.
        initialized = false;
    }
    /**
     * 使用预测引擎照片源并进行OCR预处理和预测
     * @param bitmap 照片源
     * @param degree   旋转角度
     */
    public synchronized ArrayList<OcrResult> runOcr( Bitmap bitmap,int degree  )
    {
        // Returns null rather than an empty list when not ready, so callers must tell that case
        // apart from an image that contains no text.
        if ( bitmap == null || nativePredictor == null || !initialized  )
        {
            Log.e("Predictor", "runOcrPredictor module not loaded");

            return null;
        }
        // Preprocessing time is measured from here. An ARGB_8888 input is used as it is; any other
        // config is copied into a mutable ARGB_8888 bitmap so that getPixels below reads 32-bit
        // colors.
        Date start = new Date();
        //原始图片缓存
        sourceBitmap = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap :
                bitmap.copy(Bitmap.Config.ARGB_8888, true);
        //旋转图片
        if( degree != 0 )
        {
            Matrix m = new Matrix();
            m.setRotate(degree);
            Bitmap tempBitmap = null;
            try {
                tempBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
                // When the input was already ARGB_8888, sourceBitmap is the caller's own bitmap,
                // so a rotation recycles it and the caller must not use that bitmap afterwards.
                sourceBitmap.recycle();
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                // On out-of-memory no rotated copy exists and nothing is recycled; runOcr returns
                // null.
                return null;
            }
            sourceBitmap = tempBitmap;
        }
        //图片尺寸等比缩放 确保图片最长边不超过上限
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        int max = Math.max(w, h);
        // Example: for a 1920x1080 image, r = 960/1920 = 0.5, which gives 960x540; an image whose
        // longer side is at most 960 keeps its size.
        if( max > FileUtils.modelLimits[2] )
        {
            float r = 1.0f * FileUtils.modelLimits[2] / max;
            w = (int) Math.floor(w * r);
            h = (int) Math.floor(h * r);
        }
        //图片宽高取 32 的整数倍
        w = w - w % 32;
        // Continuing the example, 960 stays 960 and 540 rounds down to 512; a side shorter than 32
        // would become 0, so it is set to 32 instead. This rounding can change the aspect ratio
        // slightly.
        w = w == 0 ? 32 :w;
        h = h - h % 32;
        h = h == 0 ? 32 : h;
        scaledBitmap = Bitmap.createScaledBitmap( sourceBitmap, w, h, true);
        int imgChannels = (int) FileUtils.modelLimits[1];   //通道数
        int imgWidth = scaledBitmap.getWidth();
        int imgHeight = scaledBitmap.getHeight();
        // One packed ARGB int per pixel, read with a row stride equal to the width.
        pixels = new int[imgWidth * imgHeight];
        scaledBitmap.getPixels( pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight );
        //转像素点
        normalized  =  nativePredictor.convertPixel( pixels, imgWidth, imgHeight );
        // convertPixel produces the model's float input; the int array is dropped right after so
        // that it can be collected.
        pixels = null;
        Date end = new Date();
        // Both timings are millisecond differences between Date values.
        float preprocessTime = (float) (end.getTime() - start.getTime());

        start = new Date();

        //模型预测
        ArrayList<TextLine> lines = nativePredictor.predict( normalized, imgWidth, imgHeight, imgChannels, sourceBitmap );
        end = new Date();

        float inferenceTime = (float) (end.getTime() - start.getTime());

        normalized = null;
        ArrayList<OcrResult> results = toOcrResults( lines);

        Log.i("Predictor", "[stat] Preprocess Time: "+ preprocessTime
                + " ; Inference Time: " + inferenceTime
                + " ;Box Size " + lines.size()

                );
        //过滤，并生成结果
        ArrayList<OcrResult> filteredResults = new ArrayList<>();
        for (OcrResult result : results)
        {
            String text = result.text;
            // Keeps only results with non-empty text and a score strictly above 0.5, so a result
            // scoring exactly 0.5 is dropped.
            if (text != null && text.length() > 0 && result.score > 0.5f)
            {
                filteredResults.add(result);
            }
        }
        return  filteredResults;
    }
    /**
     * 从 asset 目录中读取字典，每行一个字
     */
    public final boolean  loadLabels( Context context )
    {
        labels.clear();
        // The list is rebuilt from scratch, with a placeholder at index 0, so line n of the
        // dictionary lands at index n + 1.
        labels.add( "black" );
        try (InputStream assetsInputStream = context.getAssets().open( "labels/dictionary_all.txt" )) {
            int available = assetsInputStream.available();
            byte[] bytes = new byte[available];
            assetsInputStream.read(bytes);
            String wordLabels = new String(bytes);
            // The whole file is decoded with the platform default charset and split into one label
            // per line; String.split drops trailing empty strings, so a final newline adds no
            // empty label.
            String[] split = wordLabels.split("\n");
            for( String label : split )
            {
                labels.add( label );
            }
            Log.i("Predictor","Word label size: "+labels.size());
        }
        catch ( Exception e )
        {
            Log.e("Predictor", e.getMessage());
            // A failure during open or read returns false and leaves only the placeholder in the
            // list.
            return false;
        }
        return true;
    }
    /**************************************************************
     * 预测引擎初始化接口
     * @param context 安卓系统 上下文对象，帮助初始化加载文件
     */
    public final boolean  initialize( Context context )
    {

        // Frees any earlier native predictor first, so calling initialize again does not keep the
        // old handle. This also clears labels and the initialized flag, so loadLabels must run
        // after initialize, not before it.
        release();
        String modelDir = context.getCacheDir() + "/" + "models";
        // The models assets are copied again on every call, overwriting the earlier copies in the
        // cache folder; copy errors are only printed.
        FileUtils.copyAssets( context, "models", modelDir );
        if ( modelDir.isEmpty() )
            return false;
        //设置AI运行时配置加载
        OcrPredictorNative.Config config = new OcrPredictorNative.Config();
        config.threadNum = 4; //CPU 线程数量
        config.runMode = 3;
        config.deviceType = backend;
        // The detection, recognition and classification paths name the v2_det, v2_rec and v2_cls
        // entries inside the copied models folder.
        config.detModelPath  = PathUtils.newPathBuilder( modelDir ).append( File.separator).append( "v2_det").toString(); //文本检测模型存放路径
        config.recModelPath  = PathUtils.joinPath( modelDir, File.separator, "v2_rec"); //文本识别模型存放路径
        config.clsModelPath  = PathUtils.joinPath( modelDir,  File.separator, "v2_cls"); //旋转方向分类模型存放路径
        //创建 OCR JNI 接口对象，参数（配置类Config）为模型路径等配置
        nativePredictor = new OcrPredictorNative( config );
        // Returns true once the native object exists; this method neither loads labels nor sets
        // initialized.
        return true;
    }

    // 多线程任务处理器中 handMessage 事件处理程序
    public class ResultHandler extends Handler
    {
        public ResultHandler( Looper loop )
        {
            super(loop);
        }
        @Override
        public void handleMessage(Message msg)
        {
            //1 代表识别完毕合成、保存识别结果到文件
            if( msg.what == 1 ){
                // Saving runs only with more than 1024 MB free on external storage, and then on a
                // new thread off the UI thread. FileUtils.initStorage must have run so that
                // storageDir is set.
                OcrTask task = (OcrTask) msg.obj;
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long availableBytes = stat.getAvailableBytes();
                // Example: 2,147,483,648 available bytes give 2048 MB, which allows saving;
                // exactly 1024 MB does not.
                long mb = availableBytes / 1024 / 1024;
                if (mb > 1024) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The millisecond timestamp names the saved image and is the base from
                            // which the text file name is looked up.
                            String fileName = String.valueOf(new Date().getTime());
                            //  保存原图
                            Bitmap bitmap = task.bitmap;
                            ArrayList<OcrResult> ocrResults = task.results;
                            File file = new File( FileUtils.storageDir
                                    + File.separator + fileName + ".jpg");
                            // An existing file with the same name is deleted and written again.
                            if (file.exists()) {
                                file.delete();
                            }
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                // Saved at JPEG quality 99; a failure here is only logged, and
                                // writing the text file is still attempted.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 99, out);
                                out.flush();
                            } catch (Exception e) {
                                Log.e("Predictor", "Exception = " + e);
                            }
                            //  保存text
                            String path =  PathUtils.findFileName(fileName, ".txt");

                            // A null name means no text file is written for this task.
                            if (path == null){
                                Log.d("Predictor", "backupAuthFile  no file backup ");
                            } else {
                                StringBuffer sb = new StringBuffer("");
                                path = FileUtils.storageDir
                                        + File.separator + path;
                                File textFile = new File(path);
                                if (!textFile.exists()) {
                                    try {
                                        textFile.createNewFile();
                                    } catch (IOException e) {
                                        Log.e("Predictor", "create file failed");
                                        // Returning here ends only the background thread; the
                                        // image has already been saved.
                                        return;
                                    }
                                }
                                int idx = 0;
                                for (OcrResult m : ocrResults) {
                                    StringBuilder temp = new StringBuilder("");
                                    temp.append( m.text ).append(" ").append( m.score ).append("; Points: ");
                                    for (Point p : m.points) {
                                        temp.append("(").append(p.x).append(",").append(p.y).append(") ");
                                    }
                                    // Each line reads like "1: text 0.93; Points: (10,20) (30,20)
                                    // ", counting from 1.
                                    sb.append(++idx).append(": ").append(temp.toString()).append("\n");
                                }

                                try (FileOutputStream out = new FileOutputStream(textFile)) {
                                    // The file is overwritten, not appended to, using the platform
                                    // default charset.
                                    out.write(sb.toString().getBytes());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
            //2 代表识别完毕播放音频
            if(msg.what == 2) {
                // An arg1 of 0 plays a DTMF 4 tone and any other value plays the error tone, both
                // for 100 ms on the alarm stream at full volume.
                int toneType = msg.arg1;
                ToneGenerator toneGenerator = new ToneGenerator(
                        AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                if(toneType == 0){
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 100);
                }else{
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 100);
                }
                // Each generator holds a native audio resource; it is released once its tone ends.
                postDelayed(toneGenerator::release, 200);
            }
        }
    }

}

/*
 * Static helpers for bitmaps, background tasks, list-row views and streams. A bitmap can be turned
 * into JPEG bytes or saved to a file as PNG, and a file path can be decoded back into a
 * downsampled bitmap. cancelTask stops running AsyncTasks, setBackgroundByTag restyles the views
 * whose tag matches, and closeQuietly closes a stream and swallows any IOException. The methods
 * share no state and can be called in any order.
 */
package com.melrafen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CommonUtil {
    /**
     * 将bitmap转为字节数组
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // A null bitmap gives null, not an empty array.
        if (bitmap == null)
            return null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, but the output is still lossy, and JPEG keeps
        // no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] bites = outputStream.toByteArray();
        return bites;
    }

    public static void cancelTask(AsyncTask[] task) {
        // A null or empty array is ignored, and so are null slots. Only tasks in the RUNNING state
        // are cancelled; PENDING and FINISHED tasks are left alone.
        if (task == null || task.length < 1)
            return;
        for (int i = 0; i < task.length; i++) {
            if (task[i] == null) {
                continue;
            }
            // cancel(true) also interrupts the worker thread while the task is executing.
            if (task[i].getStatus() == AsyncTask.Status.RUNNING)
                task[i].cancel(true);
        }
    }


    /**
     * 将本地图片文件转换为可读的bitmap
     */
    public static Bitmap decodeFileToBitmap(String filePath) {
        Bitmap bitmap = null;
        // 如果文件不存在或者为空直接返回
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists())
            return bitmap;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;

        try {
            fis = new FileInputStream(filePath);
            bos = new ByteArrayOutputStream(1024);
            // The whole file is read into memory in 1 KB chunks before decoding.
            byte[] b = new byte[1024];
            int n = 0;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            byte[] data = bos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. inSampleSize 4 scales
            // each side by 1/4, so a 4000x3000 photo decodes to 1000x750, about 1.5 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 4;
            // Gives null if the bytes are not a decodable image. An IOException also leaves the
            // result null.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * @param bitmap
     * @param file   保存位置
     * @return 保存状态
     */
    public static boolean saveBitmap2File(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect. A null bitmap or a file
            // that cannot be opened throws, and the catch turns that into a false result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 给tag等于给定值的各个view设置背景（列表行的按钮以行的position作tag）
     */
    public static void setBackgroundByTag(List<? extends View> views, Object tag, int resId) {
        // equals is called on tag, so tag must not be null, while views with a null tag simply
        // fail to match. Example: with tag Integer 3, only the view tagged 3 gets resId.
        for (View v : views) {
            if (tag.equals(v.getTag())) {
                v.setBackgroundResource(resId);
            }
        }
    }

    /**
     * 关闭流，null不处理，关闭出错只打印
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.seltanix.rongle.toolkit.qrtik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.seltanix.rongle.R
import java.util.LinkedHashMap

object QRCode {

    /**
     * Returns a size x size bitmap with the logo drawn over the centre, or null when encoding
     * throws WriterException.
     */
    fun createQRCodeWithLogo(context: Context, text: String, size: Int): Bitmap? {
        try {
            // 二维码logo宽度
            val logoW = size / 10
            // 二维码logo高度
            val logoH = size / 10

            val srcLogoBit = BitmapFactory.decodeResource(context.resources, R.drawable.rongle_icon)

            //配置参数
            val hints: MutableMap<EncodeHintType, Any> = LinkedHashMap()
            //字符集与容错级别
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            // Level H is the highest error correction level, which lets the code still scan with
            // its centre covered by the logo.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H

            //生成二维码矩阵
            val writer = QRCodeWriter()
            val bitMatrix: BitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val srcScaleLogoBit = Bitmap.createScaledBitmap(srcLogoBit, size, size, false)

            //二维码矩阵的实际宽高
            val realWidth = bitMatrix.width
            val realHeight = bitMatrix.height
            val realHalfW = realWidth / 2
            val realHalfH = realHeight / 2
            val matrix = Matrix()
            // Scales the logo to twice logoW by twice logoH. For size 500, logoW is 50, so the
            // logo is 100 x 100 px and spans 200..300 around the centre.
            matrix.setScale(
                logoW * 1.0f * 2 / srcScaleLogoBit.width, logoH * 1.0f * 2 / srcScaleLogoBit.height
            )
            val dstLogoBit = Bitmap.createBitmap(
                srcScaleLogoBit, 0, 0, srcScaleLogoBit.width,
                srcScaleLogoBit.height, matrix, false
            )
            // Pixels are stored row-major, with i as the row and j as the column, matching
            // setPixels with stride size.
            val pixels = IntArray(size * size)
            for (i in 0 until size) {
                for (j in 0 until size) {
                    // The bounds are strict, so the logo offset runs from 1 to 2*logoW-1 and
                    // always stays inside dstLogoBit. For size 500 this gives j 201..299 and x
                    // 1..99.
                    if ((j > realHalfW - logoW) && (j < realHalfW + logoW) && (i > realHalfH - logoH) && (i < realHalfH + logoH)) {
                        //二维码与图片重叠部分
                        pixels[i * size + j] = dstLogoBit.getPixel(j - realHalfW + logoW, i - realHalfH + logoH)
                    } else {
                        if (bitMatrix.get(j, i)) {
                            pixels[i * size + j] = -0xd1d1d2
                        } else {
                            pixels[i * size + j] = -0x1
                        }
                    }
                }
            }
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

}

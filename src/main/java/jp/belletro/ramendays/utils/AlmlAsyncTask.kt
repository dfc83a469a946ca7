/*
 * Runs the license check on a worker thread while a spinner dialog is shown, then reports the
 * outcome to one callback method on the main thread. onPreExecute shows the dialog. doInBackground
 * asks AlmlLicense to send its request, polls its isResponsed flag once a second, then unbinds.
 * onPostExecute reads the result fields that AlmlLicense filled in and chooses success, failure or
 * timeout. The single AlmlLicense built in init is shared by all three steps.
 */
package jp.belletro.ramendays.utils

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.kddi.market.alml.lib.ALMLClient

class AlmlAsyncTask
/**
 * AlmlAsyncTaskコンストラクター
 * @param context Context
 * @param callBack CertificatoinCallBack
 */(private val context: Context, private val callback: CertificatoinCallBack) : AsyncTask<Void?, Void?, Any>() {
    // Created in onPreExecute and dismissed in onPostExecute, so the !! calls there rely on
    // onPreExecute having run first.
    private var loadingDialog: ProgressDialog? = null
    private val TIMEOUT_SEC = 60
    // Written on the worker thread and read in onPostExecute to choose between the timeout path
    // and a result.
    private var isResponsed = false
    private val almlLicense: AlmlLicense

    /**
     * 認証処理(認証中はロードダイアログ表示)
     * @return Object
     */
    override fun doInBackground(vararg params: Void?): Any {
        isResponsed = false

        // When binding fails, requestLicense returns false and the loop is skipped, so isResponsed
        // stays false and onPostExecute calls onTimeout rather than onFailure.
        if (almlLicense.requestLicense()) {
            // Makes at most TIMEOUT_SEC checks with a one-second sleep after each, which is about
            // 60 seconds, and stops early once the callback has answered.
            for (i in 0 until TIMEOUT_SEC) {
                isResponsed = almlLicense.isResponsed
                if (isResponsed) {
                    break
                }
                try {
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        // Runs on every path, including the one where no request was sent.
        almlLicense.unbind()
        // The value carries nothing; onPostExecute takes its outcome from isResponsed and
        // almlLicense.
        return 0
    }

    /**
     * ロードダイアログ表示
     */
    override fun onPreExecute() {
        loadingDialog = ProgressDialog(context)
        loadingDialog!!.setMessage("認証中・・・")
        loadingDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        loadingDialog!!.show()
    }

    /**
     * 認証結果で成功orエラーコールバック
     * @param o Any
     */
    override fun onPostExecute(o: Any) {
        super.onPostExecute(o)
        loadingDialog!!.dismiss()
        Log.i("ALML CERTIFICATE", almlLicense.log.toString())
        if (isResponsed) {
            val resultCode = almlLicense.resultCode
            val apassStatus = almlLicense.apassStatus
            val userMessage = almlLicense.userMessage ?: ""
            // apassStatus is checked before resultCode, so when it is not 1 its value becomes the
            // error code; for example, apassStatus 2 with ALML_SUCCESS gives onFailure(2,
            // message).
            if (apassStatus != 1) {
                callback.onFailure(apassStatus, userMessage)
            } else if (resultCode != ALMLClient.ALML_SUCCESS) {
                callback.onFailure(resultCode, userMessage)
            } else {
                callback.onSuccess(resultCode, apassStatus, userMessage)
            }
        } else {
            callback.onTimeout()
        }
    }

    /**
     * 認証処理コールバック
     */
    interface CertificatoinCallBack {
        /**
         * 認証完了時コールバック
         * @param resultCode Int
         * @param apassStatus Int
         * @param userMessage String
         */
        fun onSuccess(resultCode: Int, apassStatus: Int, userMessage: String)

        /**
         * タイムアウト時コールバック
         */
        fun onTimeout()

        /**
         * エラー時コールバック
         * @param errorCode Int
         * @param msg String
         */
        fun onFailure(errorCode: Int, msg: String)
    }

    /**
     * コンストラクタ
     * @param context Context
     * @param callBack CertificatoinCallBack
     */
    init {
        // Built here so the license object exists before any lifecycle method uses it.
        almlLicense = AlmlLicense(context)
    }
}

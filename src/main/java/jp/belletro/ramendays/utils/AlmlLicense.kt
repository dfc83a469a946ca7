/*
 * Asks the license service, through ALMLClient, to authorize this package and verifies the signed
 * answer it returns. requestLicense binds the client and starts authorization with mALCallback,
 * which later stores resultCode, apassStatus and userMessage and sets isResponsed. Callers poll
 * that flag and then call unbind. checkLicense decrypts the returned license with the embedded RSA
 * public key and accepts it only if the plaintext matches the expected value. Each step appends a
 * line to log, and getErrorMsg turns codes into user-facing messages.
 */
package jp.belletro.ramendays.utils

import android.content.Context
import android.widget.Toast

import com.kddi.market.alml.lib.ALMLClient
import com.kddi.market.alml.util.Base64

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import jp.belletro.ramendays.R

/**
 * ALMLによるライセンスチェッククラス
 */
class AlmlLicense(private var context: Context) {
    /**
     * Filled by bind on a bind failure, or by getErrorMsg from mALCallback; stays null when every
     * step succeeds.
     */
    var userMessage: String? = null
    /**
     * Polled by AlmlAsyncTask; mALCallback sets it on any response, successful or not.
     */
    var isResponsed = false
    var resultCode = 0

    /**
     * It is positive, so requestLicense always takes the caching branch and passes this value to
     * authorizeLicense.
     */
    private val CACHE_SEC = 86400
    /**
     * Sent with the request and expected as the tail of the decrypted license in checkLicense.
     */
    internal var seed: String = context.packageName

    private var almlClient: ALMLClient = ALMLClient()
    /**
     * Runs in this order: it stores resultCode and sets the flag, returns with a message on a
     * non-success code, then verifies the license. On a failed check it rewrites resultCode to
     * ALML_APPLICATION_ERROR. Only after that does it read apassStatus from extra.
     */
    private val mALCallback = ALMLClient.IALMLClientCallback { arg_resultCode, arg_license, createTime, extra ->
        resultCode = arg_resultCode
        isResponsed = true
        if (resultCode != ALMLClient.ALML_SUCCESS) {
            userMessage = getErrorMsg(resultCode)
            return@IALMLClientCallback
        }
        addLog("ALML_SUCCESS($resultCode)")
        if (!checkLicense(arg_license, createTime)) {
            addLog("license check:NG \n[decode error]")
            resultCode = ALMLClient.ALML_APPLICATION_ERROR
            userMessage = getErrorMsg(resultCode)
            return@IALMLClientCallback
        }
        // Read only after the license has been verified; a value other than 1 gets a message while
        // resultCode stays ALML_SUCCESS.
        apassStatus = extra["apassStatus"] as Int
        if (apassStatus != 1) {
            userMessage = getErrorMsg(apassStatus)
        }
    }
    /**
     * Starts at -1 and changes only when a verified response supplies a value.
     */
    var apassStatus = -1
    /**
     * Keeps growing across calls and is never cleared here; AlmlAsyncTask writes it to the log in
     * onPostExecute.
     */
    var log = StringBuffer()

    /**
     * ALMLにログ追加
     * @param addLog String
     */
    private fun addLog(addLog: String) {
        log.append("\n" + addLog)
    }

    /**
     * ALMLクライアントのバインド
     * @return Boolean
     */
    private fun bind(): Boolean {
        val ret: Int = almlClient.bind(context)
        if (ret == ALMLClient.ALML_SUCCESS) {
            addLog("bind SUCCESS")
            return true
        } else {
            // Each failure code sets a message ending in (ALB-1); only ALML_MARKET_APP_NOTHING
            // gets its own text.
            when (ret) {
                ALMLClient.ALML_APPLICATION_ERROR -> {
                    userMessage = "システムエラー(ALB-1)"
                    addLog("ALML_APPLICATION_ERROR($ret)")
                }
                ALMLClient.ALML_PERMISSION_ERROR -> {
                    userMessage = "システムエラー(ALB-1)"
                    addLog("ALML_PERMISSION_ERROR($ret)")
                }
                ALMLClient.ALML_MARKET_APP_NOTHING -> {
                    userMessage = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)"
                    addLog("ALML_MARKET_APP_NOTHING($ret)")
                }
                else -> {
                    userMessage = "システムエラー(ALB-1)"
                    addLog("unknown result($ret)")
                }
            }
            return false
        }
    }

    /**
     * ALMLクライアントのアンバインド
     */
    fun unbind() {
        almlClient.unbind()
    }

    /**
     * ALMLのキャッシュクリア
     */
    fun clearCache() {
        // Binds and unbinds on its own, apart from requestLicense. It shows a Toast in both
        // branches, so it needs a thread with a Looper, such as the main thread.
        if (bind()) {
            almlClient.clearCache(context)
            unbind()
            Toast.makeText(context, "キャッシュをクリアしました", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "bind失敗", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ALMLサーバーへライセンス認証リクエスト
     */
    fun requestLicense(): Boolean {
        // When binding fails, this returns false without sending, and userMessage holds the bind
        // error.
        if (!bind()) {
            return false
        }

        if (CACHE_SEC > 0) {
            // キャッシュ有効
            almlClient.authorizeLicense(context.packageName, mALCallback, CACHE_SEC, seed)
        } else {
            // キャッシュ無効
            almlClient.authorizeLicense(context.packageName, mALCallback, seed)
        }
        // true only means the request was sent; the outcome arrives later through mALCallback.
        return true
    }

    /**
     * ALMLライセンス検証
     * @param license String?
     * @param createTime String
     * @return Boolean
     */
    private fun checkLicense(license: String?, createTime: String): Boolean {
        // Each failing step logs its reason and returns false, so a caught exception never leaves
        // this method.
        if (license == null) {
            addLog("license check:NG \n[license null]")
            return false
        }
        val key: PublicKey? = decodePublicKey()
        if (key == null) {
            addLog("license check:NG \n[publickey decode error]")
            return false
        }
        val baseBytes: ByteArray = Base64.decode(license, 2)
        val cipher: Cipher
        val result: ByteArray
        try {
            // Data decrypts under the public key only if it was made with the matching private
            // key, so a forged or damaged license usually ends at the BadPaddingException branch.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        } catch (e: NoSuchAlgorithmException) {
            addLog("license check:NG \n [cipher error (NoSuchAlgorithmException)]")
            return false
        } catch (e: NoSuchPaddingException) {
            addLog("license check:NG \n [cipher error (NoSuchPaddingException)]")
            return false
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key)
        } catch (e: InvalidKeyException) {
            addLog("license check:NG \n [cipher error (InvalidKeyException)]")
            return false
        }
        try {
            result = cipher.doFinal(baseBytes)
        } catch (e: IllegalBlockSizeException) {
            addLog("license check:NG \n [cipher error (IllegalBlockSizeException)]")
            return false
        } catch (e: BadPaddingException) {
            addLog("license check:NG \n [cipher error (BadPaddingException)]")
            return false
        }
        // Builds the string with the platform default charset.
        val str = String(result)
        addLog("  decoded license:[$str]")
        addLog("  createTime:[$createTime]")
        // The decrypted payload must equal createTime followed by seed (the package name). For
        // example, createTime "1700000000" and seed "jp.belletro.ramendays" must give
        // "1700000000jp.belletro.ramendays".
        if (str != createTime + seed) {
            addLog("license check:NG \n[not equal($str)]")
            return false
        }
        addLog("license check:OK")
        return true
    }

    /**
     * ALML公開鍵
     * @return String
     */
    private val pUBLIC_KEY_STR: String
        get() = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0FphmsvMomHVf6dhTj+Z T0R9YemLoHukOhoghdiz+QcchqUW6qSFMK11yqW2pe7eHRNgzfHnO6xY7ZWxAJYm vg0RBp6P2gfDtXCnV6f8qnUD9GrjZTRgIwCCEzCWjVrAtEIS3Q4W2/PXRlCll9+y E9TKvyc/IHa+fVl2DVScmMKZrmSRz4Lzrtgx/Up+l1bwZOOPmD46RIvsTOEj2uAt phUyjI+K1KvAN5ep6rFLOzbe1jt2Kl8Tgvj7EV/DGQuUqUQzONYrebJITw8AK+Ew sU1qxuQp6QI/c6alyksLnu4MQ2JsFjPrepcOBJdxtQOUaUaNuyxGvEk5fEt3wS56 awIDAQAB"

    /**
     * ALML公開鍵を文字列からデコード
     * @return PublicKey?
     */
    private fun decodePublicKey(): PublicKey? {
        // The key is decoded again on each check; a null result makes checkLicense fail with a
        // publickey decode error line.
        val baseBytes: ByteArray = Base64.decode(pUBLIC_KEY_STR, 2)
        var publicKeyObj: PublicKey? = null
        try {
            publicKeyObj = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(baseBytes))
        } catch (e: NoSuchAlgorithmException) {
            // デコード失敗時はnullを返す
        } catch (e: InvalidKeySpecException) {
            // デコード失敗時はnullを返す
        }
        return publicKeyObj
    }

    /**
     * エラー時のメッセージを取得
     * @param resultCode Int
     * @return String
     */
    private fun getErrorMsg(resultCode: Int): String {
        // msg is used as a format template; String.format ignores the extra argument when the text
        // has no placeholder.
        var msg = String()

        // Called with either a result code or an apassStatus value, so the literal 2 and 0 cover
        // apassStatus while the named constants cover result codes. Any other value gets the
        // generic alml_error message.
        when (resultCode) {
            2 -> {
                // Logs the apassStatus field, which mALCallback has already set before calling
                // here.
                addLog(
                    "apassStatus: [ALML_APASS_STATUS_NOT_JOINED(" + apassStatus.toString() + ")]"
                )
                msg = "このアプリをご利用になるにはauスマートパスへの入会が必要です。"
            }
            0 -> {
                msg = context.getString(R.string.finish_app)
                addLog("apassStatus: [ALML_APASS_STATUS_NOT_JOINED($apassStatus)]")
            }
            ALMLClient.ALML_CONNECT_ERROR -> {
                msg = context.getString(R.string.alml_connect_error);
                addLog("ALML_CONNECT_ERROR($resultCode)")
            }
            ALMLClient.ALML_SERVER_ERROR -> {
                msg = context.getString(R.string.alml_server_error);
                addLog("ALML_SERVER_ERROR($resultCode)")
            }
            ALMLClient.ALML_SERVER_MAINTENANCE -> {
                msg = context.getString(R.string.alml_server_maintenance);
                addLog("ALML_SERVER_MAINTENANCE($resultCode)")
            }
            ALMLClient.ALML_AUTH_ERROR -> {
                msg = context.getString(R.string.alml_auth_error);
                addLog("ALML_AUTH_ERROR($resultCode)")
            }
            ALMLClient.ALML_UPDATING -> {
                msg = context.getString(R.string.alml_updating);
                addLog("ALML_UPDATING($resultCode)")
            }
            // Shares the finish_app message with apassStatus 0.
            ALMLClient.ALML_NEED_VERSION_UP -> {
                msg = context.getString(R.string.finish_app);
                addLog("ALML_NEED_VERSION_UP($resultCode)")
            }
            ALMLClient.ALML_ILLEGAL_ACCESS -> {
                msg = context.getString(R.string.wait_a_while);
                addLog("ALML_ILLEGAL_ACCESS($resultCode)")
            }
            ALMLClient.ALML_INPUT_ERROR -> {
                msg = context.getString(R.string.alml_input_error);
                addLog("ALML_INPUT_ERROR($resultCode)")
            }
            ALMLClient.ALML_CAPTCHA_ERROR -> {
                msg = context.getString(R.string.alml_captcha_error);
                addLog("ALML_CAPTCHA_ERROR($resultCode)")
            }
            ALMLClient.ALML_MARKET_APP_DISCONNECT -> {
                msg = context.getString(R.string.alml_market_app_disconnect);
                addLog("ALML_MARKET_APP_DISCONNECT($resultCode)")
            }
            ALMLClient.ALML_AUONE_TOKEN_NOT_SETUP -> {
                msg = context.getString(R.string.alml_auone_token_not_setup);
                addLog("ALML_AUONE_TOKEN_NOT_SETUP($resultCode)")
            }
            ALMLClient.ALML_DISABLED_AUIDSETTING -> {
                msg = context.getString(R.string.alml_disabled_auidsetting);
                addLog("ALML_DISABLED_AUIDSETTING($resultCode)")
            }
            else -> {
                msg = context.getString(R.string.alml_error);
                addLog("unknown result($resultCode)")
            }
        }
        // The code is inserted into the message where the resource text has a placeholder for it.
        return String.format(msg, resultCode)
    }
}

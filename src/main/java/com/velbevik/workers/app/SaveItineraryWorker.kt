/*
 * Runs as a background job in two phases: it uploads pending user pictures and flags each ZPICTURE
 * row whose upload succeeds, then builds and posts an itinerary sync request. The request carries
 * two encrypted JSON payloads. A small one with device, guide and token data goes in a header, and
 * a full one with trip, visits, user POIs, pictures, deletions and favorites goes as a multipart
 * field. On a 200 reply with a body, server-assigned ids are written back into local tables and
 * the server's user POIs are imported. Both phases check isRunning or isStopped between steps so a
 * stopped job can return early.
 */
package com.velbevik.workers.app

import android.app.Application
import android.content.ContentValues
import android.content.Context

import androidx.work.WorkerParameters

import app.util.MapAppUtils
import app.util3.AppUtils as DateUtils
import app.util3.TextBodies
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import app.util6.AppUtils
import androidx.work.Data
import androidx.work.ListenableWorker.Result

import com.acis.guides.R
import com.velbevik.workers.BaseWorker

import app.trip.DestinationOpener
import app.data.DestinationStore
import app.data.PictureQueries
import app.data.UserPoiQueries

import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

import app.net.MultipartBuilder

import network.HttpClient
import network.HttpHeader
import network.HttpRequestBody

import config.ApiConfig

import app.common.AuthHelper
import utils.Base64Utils
import app.common.CryptoUtils
import app.common.DeviceInfo

/**
 * Uploads the user's pending pictures, then sends the itinerary (trip, visits,
 * user POIs and their pictures) to the server via /save_user_itinerary.
 */
open class SaveItineraryWorker(context: Context, parameters: WorkerParameters) :
    BaseWorker(context, parameters) {

    /**
     * Reports the companion's WORKER_ID (135), so every instance gives the same id.
     */
    final override val workerId: Int
        get() = WORKER_ID

    /**
     * The job always ends in Result.Success, and the outcome travels in the KEY_MODE value of its
     * Data: 125 when stopped before syncing, 122 when syncItinerary returns 1, and 121 for
     * anything else, including a non-200 status or -1.
     */
    final override fun doWork(): Result {
        val db = SqlDatabase.getInstance(applicationContext)
        try {
            // The loop ends early once isRunning turns false. An exception in this phase skips the
            // remaining pictures but does not stop the itinerary sync below.
            PictureQueries.queryPictures(0, db)?.use { cursor ->
                while (cursor.moveToNext() && isRunning) {
                    val values = ContentValues()
                    values.put("ZALREADYUPLOADED", 1)
                    val imageName = MapAppUtils.getStringColumn(
                        "ZPICTURE_ZIMAGEFILENAME", cursor
                    )
                    // A row is flagged only when the upload call returns true, and a false result
                    // leaves the row as it was.
                    if (AppUtils.uploadUserPicture(applicationContext, imageName))  //upload to server
                        // The picture row is matched by its POI trip id, share id and local id,
                        // read from the joined ZA_ columns of the same cursor row, plus the image
                        // file name.
                        db.update(
                            "ZPICTURE",
                            "ZPOI=" + MapAppUtils.getIntColumn("ZA_ZIDMTRIP", cursor)
                                    + " and ZPOIIDSHARE=" + MapAppUtils.getIntColumn(
                                "ZA_ZIDSHARE",
                                cursor
                            )
                                    + " and ZPOIIDLOCAL = '" + MapAppUtils.getStringColumn("ZA_ZIDLOCAL", cursor) + "'"
                                    + " and ZIMAGEFILENAME ='" + imageName + "'",
                            values,
                            null
                        )
                }
            }
        } catch (ignored: Exception) {
        }

        // This check comes after the picture phase, so a job stopped there skips all network sync.
        if (isStopped) return createResult(WORK_MODE_STOPPED)
        val resultUpload = syncItinerary(db)
        return if (resultUpload == 1) createResult(WORK_MODE_UPLOAD_OK) else createResult(
            WORK_MODE_UPLOAD_FAILED
        )
    }

    /** Returns 1 on success, -1 when stopped or failed, otherwise the HTTP status. */
    private fun syncItinerary(db: SqlDatabase): Int {
        // Any exception escaping the steps below is caught at the end and turns into -1.
        try {
            val context = db.context
            // This first object holds only device, guide and token fields. It is serialized and
            // encrypted on its own before jsonBody is replaced by the full payload.
            var jsonBody = JSONObject()
            val deviceInfo = DeviceInfo.getInfo(context)
            jsonBody.put("device_type", deviceInfo.deviceType)
            jsonBody.put("udid", DeviceInfo.getUdid(context))

            // guide_sku and location are taken from positions 1 and 0, but only when the returned
            // list has at least three entries; otherwise both keys are left out.
            DestinationOpener.getGuideInfo(db)?.let {
                if (it.size >= 3) {
                    jsonBody.put("guide_sku", it[1])
                    jsonBody.put("location", it[0])
                }
            }

            if (!isRunning) return -1
            jsonBody.put("authentication_token", AuthHelper.getToken(context))

            val simplePayload = jsonBody.toString().toByteArray(StandardCharsets.UTF_8)
            // The key is built from three string resources, and the full payload below uses the
            // same construction.
            val encryptedSimple = CryptoUtils.encryptBytes(
                CryptoUtils.buildKey(
                    context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                    context.getString(R.string.WYRJSFGHAERYHTHA_em),
                    context.getString(R.string.WYRJSFGHAERYHTHA_ss)
                ), simplePayload
            )

            jsonBody = JSONObject()
            val tripMap = JSONObject()
            val trip = DestinationStore.load(true, db)
            // A trip that already has a server id (above 0) is sent as "id"; otherwise its local
            // id goes as "id_local". After a successful reply, the id from the server is stored
            // below, so later syncs send "id".
            if (trip.tripId > 0) tripMap.put("id", trip.tripId)
            else tripMap.put("id_local", trip.localId)
            // When createdAt is null, the current time is used, so created_at is always present.
            tripMap.put(
                "created_at", DateUtils.toEpochSeconds(
                    trip.createdAt?.toLocalDateTime() ?: LocalDateTime.now()
                )
            )
            tripMap.put(
                "name",
                trip.name
                    ?: context.getString(R.string.My_Itinerary___STRING, DestinationOpener.getItineraryName(true, db))
            )
            // Start and end dates are cut to the start of their local day, converted to epoch
            // seconds and put as strings through the template. By contrast, created_at is put as
            // the returned value itself.
            tripMap.put(
                "start_date",
                "${
                    DateUtils.toEpochSeconds(
                        DateUtils.truncateToDayLocal(
                            trip.startDate.toLocalDateTime()
                        )
                    )
                }"
            )
            tripMap.put(
                "end_date",
                "${DateUtils.toEpochSeconds(DateUtils.truncateToDayLocal(trip.endDate.toLocalDateTime()))}"
            )
            tripMap.put("user_id", AuthHelper.getUserId(context))
            jsonBody.put("trip", tripMap)

            try {
                // Visits of the main trip are read by joining the main role relation, voyage,
                // visit, period type, POI, city, guide and category tables. Only rows with an
                // active, non-hidden POI whose visit belongs to the main trip are kept.
                db.query(
                    "ztrip",
                    " left join ZTI_TRIPROLE_RELATION ON ZTI_TRIPROLE_RELATION.zismain=1  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  left JOIN ZTI_VISIT_RELATION ON ZTI_VISIT_RELATION.ZVOYAGEID=ZVOYAGE.ZIDMTRIP AND ZTI_VISIT_RELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID left JOIN ZVISIT ON ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.ZPOI AND ZPOI.zidshare=ZVISIT.zpoiidshare AND ZPOI.zidlocal=ZVISIT.zpoiidlocal left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
                    SelectBuilder.columns,
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0 and ztrip.Z_PK= zvisit.ZTRIP ",
                    null, "ZVISIT_ZPERIODTYPE"
                )?.use { visitCursor ->
                    val arrVisits = JSONArray()
                    var doInfo: JSONObject
                    while (visitCursor.moveToNext() && isRunning) {
                        doInfo = JSONObject()
                        doInfo.put("id", MapAppUtils.getIntColumn("ZVISIT_Z_PK", visitCursor))
                        doInfo.put("day_number", MapAppUtils.getIntColumn("ZVISIT_ZDAYNUMBER", visitCursor))
                        doInfo.put(
                            "order_in_period", MapAppUtils.getIntColumn("ZVISIT_ZORDERINPERIOD", visitCursor)
                        )
                        // The POI reference follows a precedence. A catalog id above 0 goes as
                        // poi_id; otherwise a share id above 0 goes as user_poi_id; otherwise the
                        // local string goes as poi_local_id. For example, ZA_ZIDMTRIP 0 with
                        // ZA_ZIDSHARE 57 gives user_poi_id 57.
                        var idTmp = MapAppUtils.getIntColumn("ZA_ZIDMTRIP", visitCursor)
                        if (idTmp > 0) doInfo.put("poi_id", idTmp)
                        else {
                            idTmp = MapAppUtils.getIntColumn("ZA_ZIDSHARE", visitCursor)
                            if (idTmp > 0) doInfo.put("user_poi_id", idTmp)
                            else doInfo.put(
                                "poi_local_id", MapAppUtils.getStringColumn("ZA_ZIDLOCAL", visitCursor)
                            )
                        }
                        doInfo.put(
                            "period_type_id",
                            MapAppUtils.getIntColumn("ZVISIT_ZPERIODTYPE", visitCursor)
                        )
                        arrVisits.put(doInfo)
                    }
                    // tripMap is already stored inside jsonBody, so adding visits here still
                    // reaches the payload. An empty result adds no visits key.
                    if (arrVisits.length() > 0) tripMap.put("visits", arrVisits)
                }
            } catch (ignored: Exception) {
            }

            // The deleted objects and favorites sections are filled by helpers that receive this
            // worker, and each section is followed by a stop check.
            AppUtils.putDeletedObjects(jsonBody, this, db)
            if (!isRunning) return -1

            jsonBody.put("user_pois", UserPoiQueries.getUserPois(db))
            if (!isRunning) return -1

            val userPoiPictures = JSONArray()
            try {
                // Pictures from query mode 1 are collected for user POIs. A failure leaves the
                // array partial or empty, and the array is still sent.
                PictureQueries.queryPictures(1, db)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        userPoiPictures.put(PictureQueries.readPicture(cursor))
                    }
                }
            } catch (ignored: Throwable) {
            }

            jsonBody.put("user_poi_pictures", userPoiPictures)
            if (!isRunning) return -1

            AppUtils.putFavorites(jsonBody, this, db)
            if (!isRunning) return -1

            val fullPayload = jsonBody.toString().toByteArray(StandardCharsets.UTF_8)
            val encryptedFull = CryptoUtils.encryptBytes(
                CryptoUtils.buildKey(
                    context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                    context.getString(R.string.WYRJSFGHAERYHTHA_em),
                    context.getString(R.string.WYRJSFGHAERYHTHA_ss)
                ), fullPayload
            )
            val url = ApiConfig.BASE_URL + "/save_user_itinerary"
            // The small payload is Base64-encoded into the X-mTrip-Dict header, and the full
            // payload travels as Base64 text in the user_data[data] form field.
            val header = HttpHeader("X-mTrip-Dict", Base64Utils.encode(encryptedSimple))
            val body = MultipartBuilder.formField(
                "user_data[data]", null,
                TextBodies.create(Base64Utils.encode(encryptedFull), null)
            )
            val response = HttpClient.post(
                url, header, HttpRequestBody(body), true, context
            )
            // Only a 200 reply with a non-null body returns 1. A 200 reply with a null body falls
            // through and returns 200, which doWork counts as a failure.
            if (response.status == 200) {
                val res = response.data as String?
                if (res != null) {
                    val resJson = JSONObject(res)

                    //What about errors in response with response code 200???
                    if (trip.tripId < 1) {
                        // These values are read only for a trip without a server id. optInt gives
                        // 0 when trip_id is missing, and the saved trip becomes
                        // DestinationStore.current.
                        trip.tripId = resJson.optInt("trip_id")
                        trip.tripUrl = resJson.optString("trip_url")
                        DestinationStore.current = DestinationStore.save(trip, false, true, db)
                    }
                    // user_poi_ids maps local POI id strings to server ids. For example, {"abc":
                    // 57} sets ZPOI.zidshare to 57 for ZIDLOCAL "abc" and sets ZPOIIDSHARE to 57
                    // in ZPICTURE, ZVISIT and ZDESCRIPTION.
                    val poiIds = resJson.optJSONObject("user_poi_ids")
                    if (poiIds != null) {
                        val keys = poiIds.keys()
                        val cv = ContentValues()
                        // An exception here stops the remaining keys, but the import below still
                        // runs and 1 is still returned.
                        try {
                            while (keys.hasNext()) {
                                val poiKey = keys.next().toString()
                                val poiId = poiIds.optInt(poiKey)
                                //Update user poi id
                                cv.put("zidshare", poiId)
                                db.update("ZPOI", "ZIDLOCAL like ?", cv, arrayOf(poiKey))
                                // The values are cleared after each update so columns meant for
                                // one table, such as zidshare, are not written to the
                                // next.
                                cv.clear()
                                //Update picture user poi
                                cv.put("ZPOIIDSHARE", poiId)
                                db.update("ZPICTURE", "ZPOIIDLOCAL like ?", cv, arrayOf(poiKey))
                                cv.clear()
                                //Update visit user poi id
                                cv.put("ZPOIIDSHARE", poiId)
                                db.update("ZVISIT", "ZPOIIDLOCAL like ?", cv, arrayOf(poiKey))
                                cv.clear()
                                //Update description user poi id
                                cv.put("ZPOIIDSHARE", poiId)
                                db.update("ZDESCRIPTION", "ZPOIIDLOCAL like ?", cv, arrayOf(poiKey))
                                cv.clear()
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                    // the user's places and pictures the server holds (from this or another device)
                    AppUtils.importPicturesJson(resJson.optJSONArray("user_pois"), this, applicationContext as Application)
                    // Success is reported only after the id write-back and the import have both
                    // been attempted.
                    return 1
                }
            }
            // Any status other than 200 is passed back as is, and doWork maps it to
            // WORK_MODE_UPLOAD_FAILED.
            return response.status
        } catch (ex: Exception) {
            // Failures in building, encrypting, posting or parsing the request all end up here as
            // -1.
            return -1
        }
    }

    companion object {
        const val WORKER_ID = 135
        /**
         * The mode codes below are what doWork places under KEY_MODE.
         */
        const val WORK_MODE_UPLOAD_OK = 122
        const val WORK_MODE_UPLOAD_FAILED = 121
        const val WORK_MODE_STOPPED = 125

        @JvmStatic
        fun createResult(mode: Int): Result.Success {
            // The mode is wrapped in a one-entry map under "KEY_MODE" so the job's output Data
            // carries it.
            val map = HashMap<String, Any>()
            map["KEY_MODE"] = mode
            val data = Data(map)
            data.toByteArray()
            return Result.Success(data)
        }
    }
}

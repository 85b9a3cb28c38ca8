package app.trip.query

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.skobbler.ngx.packages.SKPackageManager

import app.util.MapAppUtils
import app.util5.SqlDatabase
import app.datepicker.LanguageHelper
import com.velbevik.dao.model.container.travel.TravelRoles
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelTables
import types.TripInfo
import common.StringUtils

import java.io.File
import java.time.Instant
import java.time.LocalDateTime

/** Data access object (DAO) for trip/voyage-related database operations. */
object TripQueries {

    fun readVoyage(cursor: Cursor, context: Context): model.TripDetails {
        val trip = model.TripDetails()
        trip.roleName = TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor)).getName()
        trip.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val dateStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val dateEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        // Values of 0 or 1 count as unset; both dates must be above 1 to build a date range.
        if (dateStart > 1L && dateEnd > 1L) {
            trip.dates = com.bumptech.glide.d_2.s(dateStart, dateEnd)
        }
        trip.publicUrl = MapAppUtils.getStringColumn("ZVOYAGE_ZPUBLIC_URL", cursor)
        // Flight status is read only when sharing is on, the booking is confirmed and the trip has
        // at least one flight.
        if (MapAppUtils.getIntColumn("ZHASSHAREFLIGHTSTATUS", cursor) > 0
            && isBookingStatusConfirmed(trip.bookingStatus)
            && MapAppUtils.getIntColumn("ZHAS_AT_LEASE_ONE_FLIGHT", cursor) > 0
        ) {
            trip.shareFlightStatus = dao.FlightStatusReader.read("share_flight_status", cursor, context)
        }
        return trip
    }

    fun getMainTripDates(db: SqlDatabase): Array<LocalDateTime>? {
        // Only the first main trip-role row is used; no row or unset dates gives null.
        val rawQuery = " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        try {
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dateStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                    val dateEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                    if (dateStart > 1L && dateEnd > 1L) {
                        return com.bumptech.glide.d_2.s(dateStart, dateEnd)
                    }
                }
            }
        } catch (ignored: Throwable) {
        }
        return null
    }

    fun writeVoyage(voyageId: Int, role: TravelRoles, jsonObject: org.json.c_2?, values: ContentValues, db: SqlDatabase) {
        if (jsonObject == null) {
            return
        }
        val startDate = jsonObject.optString("start_date")
        val endDate = jsonObject.optString("end_date")
        values.put("ZSTARTDATE", com.bumptech.glide.d_2.K(startDate))
        values.put("ZENDDATE", com.bumptech.glide.d_2.K(endDate))
        val travelType = TripInfo.getVoyageType(jsonObject.optString("voyage_type"))
        values.put("ZTRAVELTYPE", travelType)
        // The trip-role row is updated only if at least one date is present. Otherwise the dates
        // and type are dropped when values is cleared below.
        if (!StringUtils.isEmpty(startDate) || !StringUtils.isEmpty(endDate)) {
            db.update("ZTI_TRIPROLE_RELATION", 
                TravelListUtils.conditionBuilder(voyageId, "ZVOYAGEID=", " and ZTRIPROLEID=")
                .append(role.id).toString(), values, null)
        }
        // values is reused for ZVOYAGE, so the trip-role columns must not carry over.
        values.clear()
        values.put("zname", jsonObject.optString("name"))
        values.put("zdescription", jsonObject.optString("description"))
        values.put("ZPUBLIC_URL", jsonObject.optString("public_url"))
        values.put("ZCREATORID", jsonObject.optInt("creator_id"))
        values.put("ZGROUPID", getGroupId(jsonObject))
        values.put("ZIDENTIFIER", jsonObject.optString("identifier"))
        values.put("ZBOOKINGSTATUS", StringUtils.orDefault(jsonObject.optString("booking_status"), ""))

        val voyageJson = org.json.c_2()
        voyageJson.put("voyage_type", jsonObject.optString("voyage_type")).put("mobile_header_pictures", jsonObject.optJSONArray("mobile_header_pictures")).put("trip_information_documents", jsonObject.optJSONArray("trip_information_documents")).put("manage_allow_travellers_tracking", jsonObject.optBoolean("manage_allow_travellers_tracking")).put("prompt_travellers_before_tracking_gps", jsonObject.optBoolean("prompt_travellers_before_tracking_gps")).put("user_can_edit_destination_itinerary", jsonObject.optBoolean("user_can_edit_destination_itinerary")).put("user_can_manage_flight", jsonObject.optBoolean("user_can_manage_flight")).put("user_can_online_check_in", jsonObject.optBoolean("user_can_online_check_in")).put("manage_flight_location", jsonObject.optString("manage_flight_location")).put("manage_flight_website", jsonObject.optString("manage_flight_website"))
        // An empty role falls back to the traveler role name.
        voyageJson.put("is_tour_leader", jsonObject.optBoolean("is_tour_leader")).put("group_id", getGroupId(jsonObject)).put("is_tour_leader", jsonObject.optBoolean("is_tour_leader")).put("identifier", jsonObject.optString("identifier")).put("menu_items", jsonObject.optJSONArray("menu_items")).put("contacts", jsonObject.optJSONArray("contacts")).put("metadata", jsonObject.optJSONObject("metadata")).put("group_infos", jsonObject.optJSONArray("group_infos")).put("creator_id", jsonObject.optInt("creator_id")).put("roles", jsonObject.optJSONArray("roles")).put("role", StringUtils.orDefault(jsonObject.optString("role"), TravelRoles.ROLE_TRAVELER.getName())).put("booking_status", jsonObject.optString("booking_status"))
        
        val jsonText = voyageJson.toString()
        // zjson is stored encrypted; readers go through decryptString.
        values.put("zjson", MapAppUtils.encryptString(db.context, jsonText))
        
        val safetyScores = jsonObject.optJSONArray("safety_scores")
        // 1 only for a non-empty safety_scores array; missing or empty gives 0.
        values.put("ZHASSAFETYSCORES", if (safetyScores != null && safetyScores.a.size > 0) 1 else 0)
        
        val mainTrip = jsonObject.optJSONObject("main_trip")
        val notMainType = !TripInfo.isMainTripType(travelType)
        // Main-trip dates are written only for a non-main travel type that has a main_trip object.
        if ((3 != travelType || mainTrip != null) && notMainType) {
            if (mainTrip != null) {
                val destinations = mainTrip.optJSONObject("destinations")
                val mainStart = destinations.optString("start_date")
                val mainEnd = destinations.optString("end_date")
                // Both main dates must be non-empty, or neither column is set.
                if (!StringUtils.isEmpty(mainStart) && !StringUtils.isEmpty(mainEnd)) {
                    values.put("ZMAIN_STARTDATE", com.bumptech.glide.d_2.J(mainStart))
                    values.put("ZMAIN_ENDDATE", com.bumptech.glide.d_2.J(mainEnd))
                }
            }
        }
        
        db.update("ZVOYAGE", android.support.v4.media.a_2.f(voyageId, "zidmtrip="), values, null)
        
        val groupInfos = jsonObject.optJSONArray("group_infos")
        // Group infos are saved after the ZVOYAGE update, and the voyage refresh runs last.
        dao.GroupInfo.saveGroupInfos(groupInfos, -1, db)

        dao.VoyageDao.refreshVoyage(voyageId, db)
    }

    fun deleteFile(context: Context, name: String) {
        try {
            // Errors while resolving or deleting the file are ignored.
            val file = File(getFilePath(context, name))
            if (file.exists()) {
                file.delete()
            }
        } catch (ignored: Throwable) {
        }
    }

    fun readGroupInfo(cursor: Cursor, context: Context): model.TripDetails {
        val tripInfo = model.TripDetails()
        MapAppUtils.getStringColumn("ZVOYAGE_IDENTIFIER", cursor)
        val voyageJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
        // Group info is taken from the row data only when the stored voyage JSON has an empty
        // contacts list.
        if (!StringUtils.isEmpty(voyageJson) && StringUtils.isEmptyArray(StringUtils.parseJson(voyageJson).optJSONArray("contacts"))) {
            val groupInfoData = MapAppUtils.getStringColumn("ZVOYAGE_ZGROUPINFO_DATA", cursor)
            if (!StringUtils.isEmpty(groupInfoData)) {
                // Fields are joined by "---###---". Trailing empty parts are dropped, so
                // "A---###---12---###---99---###---" gives 3 parts, not 4.
                val parts = groupInfoData.split("---###---".toRegex()).dropLastWhile { it.isEmpty() }
                // Exactly four parts are required: [0] name, [1] group id, [2] timestamp.
                if (parts.size == 4 && !tripInfo.hasGroupInfo()) {
                    val groupInfo = dao.GroupInfo(StringUtils.parseInt(parts[1]))
                    tripInfo.groupInfo = groupInfo
                    groupInfo.name = parts[0]
                    groupInfo.timestamp = StringUtils.parseLong(parts[2])
                }
            }
        }
        return tripInfo
    }

    fun readVoyageSummary(cursor: Cursor): model.GroupInfo {
        val groupInfo = model.GroupInfo()
        groupInfo.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        groupInfo.groupId = MapAppUtils.getIntColumn("ZVOYAGE_ZGROUPID", cursor)
        val groupInfoData = MapAppUtils.getStringColumn("ZVOYAGE_ZGROUPINFO_DATA", cursor)
        if (!StringUtils.isEmpty(groupInfoData)) {
            val parts = groupInfoData.split("---###---".toRegex()).dropLastWhile { it.isEmpty() }
            // Here the data must have exactly five parts; only the name and the id are read.
            if (parts.size == 5) {
                val groupInfoObj = dao.GroupInfo(StringUtils.parseInt(parts[1]))
                groupInfo.groupInfo = groupInfoObj
                groupInfoObj.name = parts[0]
            }
        }
        return groupInfo
    }

    fun updateVoyage(voyageId: Int, json: org.json.c_2?, db: SqlDatabase) {
        if (json == null) {
            return
        }
        dao.GroupInfo.saveGroupInfos(json.optJSONArray("group_infos"), -1, db)
        
        var currentJson: String? = null
        val contentValues = ContentValues()
        contentValues.put("ZGROUPID", getGroupId(json))
        contentValues.put("ZDESCRIPTION", json.optString("description"))
        contentValues.put("ZPUBLIC_URL", json.optString("public_url"))
        val travelers = json.optString("travelers")
        val context = db.context
        // Travellers are stored encrypted in ZDATA.
        contentValues.put("ZDATA", MapAppUtils.encryptString(context, travelers))
        
        try {
            db.rawQuery(" SELECT zjson  FROM ZVOYAGE  WHERE  zvoyage.ZIDMTRIP=" + voyageId, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    currentJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
                }
            }
        } catch (ignored: Throwable) {
        }
        
        // Only the listed keys are overwritten; any other keys in the stored JSON are kept. With
        // no stored JSON, or unparsable JSON, zjson is left unchanged while the other columns are
        // still updated.
        if (!StringUtils.isEmpty(currentJson)) {
            try {
                val currentJsonObj = org.json.c_2(currentJson)
                val jsonString = currentJsonObj.put("manage_flight_website", json.optString("manage_flight_website")).put("manage_flight_location", json.optString("manage_flight_location")).put("is_tour_leader", json.optBoolean("is_tour_leader")).put("user_can_manage_flight", json.optBoolean("user_can_manage_flight")).put("user_can_online_check_in", json.optBoolean("user_can_online_check_in")).put("manage_allow_travellers_tracking", json.optBoolean("manage_allow_travellers_tracking")).put("prompt_travellers_before_tracking_gps", json.optBoolean("prompt_travellers_before_tracking_gps")).put("user_can_edit_destination_itinerary", json.optBoolean("user_can_edit_destination_itinerary")).put("menu_items", json.optJSONArray("menu_items")).put("roles", json.optJSONArray("roles")).put("mobile_header_pictures", json.optJSONArray("mobile_header_pictures")).put("trip_information_documents", json.optJSONArray("trip_information_documents")).toString()
                contentValues.put("zjson", MapAppUtils.encryptString(context, jsonString))
            } catch (ignored: Throwable) {
            }
            // Runs only when a stored voyage JSON was found, even if merging it failed.
            settings.CurrencySettings.refresh(context)
        }
        db.update("ZVOYAGE", android.support.v4.media.a_2.f(voyageId, "zidmtrip="), contentValues, null)
    }

    fun deleteOfflinePackages(skus: String?, db: SqlDatabase) {
        if (StringUtils.isEmpty(skus)) {
            return
        }
        val tableDeleteOfflinePackage = " select zboundingbox.zmappackage  from zguide  left join zboundingbox on zguide.zidmtrip=zmodelid  and zboundingbox.zmodeltype= 'guide' where  zboundingbox.zmappackage not null  and zguide.zsku in ( " +
                skus + ")"
        try {
            db.rawQuery(tableDeleteOfflinePackage, null).use { cursor ->
                val context: Context = db.context
                val mapsReady = StringUtils.isMapEngineReady(context)
                // Nothing is deleted unless the map engine is ready. A failing package delete is
                // skipped and the loop continues.
                while (mapsReady && cursor != null && cursor.moveToNext()) {
                    val str: String? = cursor.getString(0)
                    try {
                        if (StringUtils.isPackageInstalled(context, str)) {
                            SKPackageManager.a.deleteOfflinePackage(str)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun removeVoyageRows(voyageId: Int, role: TravelRoles, db: SqlDatabase) {
        var shouldDeleteVoyageChildren = false
        if (voyageId < 1) {
            return
        }
        db.beginTransaction()
        try {
            val rawQuery = " select count(ZVOYAGE.zmaintrip)  FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE on ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE  ZTI_TRIPROLE_RELATION.ZVOYAGEID = " +
                    voyageId
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // count() skips nulls, so the flag is true only when the joined ZVOYAGE row
                    // has a non-null zmaintrip. In that case voyage items, transport options,
                    // bounding boxes and the related cleanup below are kept. If this query throws,
                    // the flag stays false and they are deleted.
                    shouldDeleteVoyageChildren = cursor.getInt(0) > 0
                }
            }
        } catch (ignored: Exception) {
        }
        
        if (!shouldDeleteVoyageChildren) {
            dao.VoyageItemQueries.deleteVoyageItems(voyageId, db)
            db.delete("ZTRANSPORTOPTION", " ZTRANSPORTOPTION.ZACCOMMODATIONID in ( select distinct zidmtrip from ZACCOMMODATION  where  zvoyageid=" +
                voyageId + ")")
            db.delete("ZBOUNDINGBOX", "ZMODELID in (select zid from ZTI_DESTINATION where zvoyageid= ? ) ", arrayOf("" + voyageId))
            com.bumptech.glide.d_2.f(voyageId, db)
        }
        
        db.delete("ZTI_RELATION",
            TravelListUtils.conditionBuilder(voyageId, "zvoyageid=",
                " and ZTRIPROLEID="
            ).append(role.id).toString())
        // Resets the AUTOINCREMENT counter to the highest remaining z_pk, so new ZTI_RELATION rows
        // continue from existing rows rather than from the deleted ones.
        db.execSQL("UPDATE `sqlite_sequence` SET `seq` = (SELECT MAX(`z_pk`) FROM 'ZTI_RELATION') WHERE `name` = 'ZTI_RELATION';", null)
        db.delete("ZTI_VISIT_RELATION", "zvoyageid=" + voyageId + " and ZTRIPROLEID=" + role.id)
        db.delete("ZTI_USER_INFO", "ZTRAVELID=$voyageId")
        // Must run after the ZTI_VISIT_RELATION delete above: it removes every visit that no
        // relation row points to any more, across all voyages.
        db.delete("ZVISIT", " ZVISIT.Z_PK>0 and (  SELECT  ZTI_VISIT_RELATION.rowid  FROM ZTI_VISIT_RELATION   where   ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK  limit 1 ) is null")
        db.execSQL("UPDATE `sqlite_sequence` SET `seq` = (SELECT MAX(`z_pk`) FROM 'ZVISIT') WHERE `name` = 'ZVISIT';", null)
                
        val itemsArray = arrayOf("ZTI_ACTIVITY", "ZTI_CRUISE", "ZTI_DESTINATION", "ZTI_MAINSCREENVISIT", "ZTI_SERVICE", "ZTI_TRANSPORT")
        for (item in itemsArray) {
            // Each table is pruned of rows no longer linked, which depends on ZTI_RELATION having
            // already lost this voyage's rows.
            removeUnlinkedItems(item, db)
        }
        // ifnull(...,-1) keeps accommodations with a null destination. Only those whose
        // destination id no longer appears as a ZTRIPITEMID are deleted.
        db.delete("ZTI_ACCOMMODATION", " ifnull(ZTI_ACCOMMODATION.ZDESTINATIONID,-1)>0 and (  SELECT  ZTI_RELATION.ZTRIPITEMID  FROM ZTI_RELATION   where ZTI_ACCOMMODATION.ZDESTINATIONID=ZTI_RELATION.ZTRIPITEMID  limit 1  ) is null ")
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    fun deleteVoyage(voyageId: Int, isFinish: Boolean, task: tasks.BackgroundTask, db: SqlDatabase): Boolean {
        try {
            querySkusForVoyage(voyageId, db).use { cursor ->
                if (!task.isRunning) return false
                if (cursor != null && cursor.moveToFirst()) {
                    val context: Context = db.context
                    val skus: String = cursor.getString(0)
                    if (!StringUtils.isEmpty(skus)) {
                        deleteOfflinePackages(voyageId, skus, db)
                        deleteOfflinePackages(skus, db)
                        dao.PictureQueries.deletePictures(skus, true, task, db)
                        try {
                            dao.DestinationOpener.removeGuides(skus, db)
                            dao.DestinationOpener.removeOrphans(db)
                            dao.DestinationOpener.removeGuideData(skus, db)
                        } catch (ignored: Throwable) {
                        }

                        val fileStorage: storage.FileStorage = storage.FileStorage.getInstance(context)
                        val dir: String = fileStorage.baseDir
                        //noinspection ResultOfMethodCallIgnored
                        File("$dir/").mkdirs()
                        // Turns the quoted list back into bare names: 'a','b' becomes a and b,
                        // each used for an archive path and a guide folder.
                        val cleanString = skus.replace("'", "")
                        for (item in cleanString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            if (!task.isRunning) {
                                return false
                            }
                            //noinspection ResultOfMethodCallIgnored
                            File(fileStorage.getGuideArchivePath(item)).delete()
                            StringUtils.deleteRecursively(File(fileStorage.getGuideFolderPath(item)))
                        }
                    }
                }
                val tables: Array<String> = TravelTables.VOYAGE_TABLES
                // Only the first seven entries of VOYAGE_TABLES are cleared by voyage id.
                for (index in 0 until 7) {
                    db.delete(tables[index], "zvoyageid=$voyageId")
                }
                if (isFinish) {
                    db.delete("ZVOYAGE", "zidmtrip=$voyageId")
                } else {
                    val cv: ContentValues = ContentValues()
                    cv.put("zshouldupdate", "1")
                    cv.put("ZUSERUPDATE", -1)
                    cv.put("ZTIMESTAMP", -1)
                    db.update("ZTI_TRIPROLE_RELATION",
                        "ZTI_TRIPROLE_RELATION.ZVOYAGEID=" + voyageId + " and ZTI_TRIPROLE_RELATION.ZISMAIN=1",
                        cv, null)
                }
                return true
            }
        } catch (ignored: Throwable) {
            // Any exception still reports true. Only a stopped task returns false.
            return true
        }
    }

    fun requestSucceeds(path: String, username: String): Boolean {
        return LanguageHelper.request(path, 60000, username, true, 60000).isSuccessful()
    }

    fun matchesUriContent(path: String, uri: Uri, activity: FragmentActivity): Boolean {
        try {
            // Copies the uri content to path and returns the copy result. Any exception returns
            // false.
            activity.contentResolver.openInputStream(uri).use { inputStream ->
                return StringUtils.copyToFile(inputStream, path)
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    fun writeFile(path: String, username: String, callback: http.ResponseCallback, context: Context) {
        try {
            val client = LanguageHelper.getHttpClient()
            val newBuilder = requests.HttpClient.newRequestBuilder()
            newBuilder.url(path)
            newBuilder.get()
            // The request is queued asynchronously and its result goes to callback. Only failures
            // while building or queuing it are logged here.
            calls.HttpCall(client, newBuilder.build()).enqueue(io.grpc.okhttp.internal.f_2(path, callback, username))
        } catch (e: Exception) {
            StringUtils.logException(e, connectivity.AppUtils.hasInternetConnection(context), " while writeFile for : $path")
        }
    }

    fun loadVoyageStatus(db: SqlDatabase): Array<Boolean>? {
        // Reads only the first ZVOYAGE row; the second column is the update time of the guide with
        // sku 'acis_guides'.
        val rawQuery = " SELECT  zvoyage.zidmtrip , (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='acis_guides' )  FROM ZVOYAGE  limit 1 "
        try {
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val l = cursor.getLong(1)
                    // [0] is true for a positive voyage id. [1] is true when the guide was never
                    // updated (below 1), or when online and at least REFRESH_INTERVAL_SECONDS have
                    // passed since that epoch-second time. Because && binds tighter than ||, a
                    // value below 1 alone gives true, even offline.
                    return arrayOf(cursor.getInt(0) > 0,
                        l < 1 || connectivity.AppUtils.hasInternetConnection(db.context)
                                && dates.AppUtils.durationBetween(Instant.ofEpochSecond(l), Instant.now()).seconds >= common.UpdateSettings.REFRESH_INTERVAL_SECONDS
                    )
                }
            }
        } catch (ignored: Throwable) {
        }
        return null
    }
}

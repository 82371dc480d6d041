/*
 * Declares the Retrofit interface the app uses to call a Supabase backend through three path
 * families: auth/v1 for accounts and sessions, rest/v1 for direct table and RPC access, and
 * functions/v1 for server-side edge functions. Every method is a suspend function returning a
 * Retrofit Response, so HTTP error statuses do not throw. Callers must check isSuccessful and the
 * code before reading the body. The apikey and Authorization headers are method parameters that
 * each caller supplies. Many function endpoints declare only a body. Relative paths resolve
 * against the base URL given to the Retrofit builder.
 */
package com.jalranor.powtv_mobile.data.api

import com.jalranor.powtv_mobile.data.model.AccountDevicesResponse
import com.jalranor.powtv_mobile.data.model.AssignPlaylistProfileRequest
import com.jalranor.powtv_mobile.data.model.AuthRequest
import com.jalranor.powtv_mobile.data.model.AuthResponse
import com.jalranor.powtv_mobile.data.model.AuthUser
import com.jalranor.powtv_mobile.data.model.CheckUpdateRequest
import com.jalranor.powtv_mobile.data.model.CheckUpdateResponse
import com.jalranor.powtv_mobile.data.model.ClaimProfilesRequest
import com.jalranor.powtv_mobile.data.model.ClaimProfilesResponse
import com.jalranor.powtv_mobile.data.model.DeleteProfileRequest
import com.jalranor.powtv_mobile.data.model.DeleteProfileResponse
import com.jalranor.powtv_mobile.data.model.DevicePlaylistsResponse
import com.jalranor.powtv_mobile.data.model.DeviceProfilesRequest
import com.jalranor.powtv_mobile.data.model.DeviceProfilesResponse
import com.jalranor.powtv_mobile.data.model.DeviceRegistrationRequest
import com.jalranor.powtv_mobile.data.model.DeviceRegistrationResponse
import com.jalranor.powtv_mobile.data.model.IdTokenRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckRequest
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import com.jalranor.powtv_mobile.data.model.LinkDeviceRequest
import com.jalranor.powtv_mobile.data.model.LinkDeviceResponse
import com.jalranor.powtv_mobile.data.model.PairStartRequest
import com.jalranor.powtv_mobile.data.model.PairStartResponse
import com.jalranor.powtv_mobile.data.model.PairStatusRequest
import com.jalranor.powtv_mobile.data.model.PairStatusResponse
import com.jalranor.powtv_mobile.data.model.PasswordResetRequest
import com.jalranor.powtv_mobile.data.model.PlaylistAddFunctionRequest
import com.jalranor.powtv_mobile.data.model.PlaylistAddRequest
import com.jalranor.powtv_mobile.data.model.PlaylistAddResponse
import com.jalranor.powtv_mobile.data.model.PlaylistDeleteFunctionRequest
import com.jalranor.powtv_mobile.data.model.PlaylistUpdateFunctionRequest
import com.jalranor.powtv_mobile.data.model.RefreshRequest
import com.jalranor.powtv_mobile.data.model.SaveProfileRequest
import com.jalranor.powtv_mobile.data.model.SaveProfileResponse
import com.jalranor.powtv_mobile.data.model.SynchroLectureReponse
import com.jalranor.powtv_mobile.data.model.SynchroLectureRequete

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Service Retrofit pour communiquer avec Supabase
 */
interface SupabaseService {
    
    // ========== AUTHENTIFICATION ==========
    
    @POST("auth/v1/signup")
    suspend fun signUpWithEmail(
        @Header("apikey") apiKey: String,
        @Body request: AuthRequest
    ): Response<AuthResponse>
    
    /**
     * The grant_type is fixed inside the path, so this, the id_token and the refresh_token calls
     * share one token endpoint and differ only in that value and the body type.
     */
    @POST("auth/v1/token?grant_type=password")
    suspend fun loginWithEmail(
        @Header("apikey") apiKey: String,
        @Body request: AuthRequest
    ): Response<AuthResponse>

    /**
     * Returns the same AuthResponse as password login, so one session-handling path can store the
     * result of either sign-in method.
     */
    @POST("auth/v1/token?grant_type=id_token")
    suspend fun loginWithIdToken(
        @Header("apikey") apiKey: String,
        @Body request: IdTokenRequest
    ): Response<AuthResponse>

    /**
     * Response<Unit> discards any body, so only the status code tells the caller whether the
     * recovery request was accepted.
     */
    @POST("auth/v1/recover")
    suspend fun requestPasswordReset(
        @Header("apikey") apiKey: String,
        @Body request: PasswordResetRequest
    ): Response<Unit>

    /**
     * Trades the refresh token in RefreshRequest for a new session in the same AuthResponse shape
     * as login.
     */
    @POST("auth/v1/token?grant_type=refresh_token")
    suspend fun refreshSession(
        @Header("apikey") apiKey: String,
        @Body request: RefreshRequest
    ): Response<AuthResponse>

    /**
     * The Authorization value is sent exactly as passed, so it must already include its scheme
     * prefix, for example "Bearer " followed by the access token.
     */
    @GET("auth/v1/user")
    suspend fun getAuthUser(
        @Header("Authorization") authorization: String,
        @Header("apikey") apiKey: String
    ): Response<AuthUser>
    
    // ========== GESTION DES PLAYLISTS ==========
    
    @POST("rest/v1/playlists")
    suspend fun addPlaylist(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Body request: PlaylistAddRequest
    ): Response<Unit>

    /**
     * Unlike addPlaylist, this declares no apikey or Authorization header, so this declaration
     * sends only the serialized PlaylistAddFunctionRequest.
     */
    @POST("functions/v1/add-playlist")
    suspend fun addPlaylistFunction(
        @Body request: PlaylistAddFunctionRequest
    ): Response<PlaylistAddResponse>

    @PATCH("rest/v1/playlists")
    suspend fun updatePlaylist(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("id") idQuery: String,
        @Body updates: Map<String, @JvmSuppressWildcards Any>
    ): Response<Unit>

    /**
     * Returns Response<Unit>, so success is judged from the status code alone, with no response
     * model to inspect.
     */
    @POST("functions/v1/update-playlist")
    suspend fun updatePlaylistFunction(
        @Body request: PlaylistUpdateFunctionRequest
    ): Response<Unit>

    /**
     * The filter string in idQuery decides which rows are deleted, so it must be built in the same
     * "eq.<id>" form as for updatePlaylist.
     */
    @DELETE("rest/v1/playlists")
    suspend fun deletePlaylist(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("id") idQuery: String
    ): Response<Unit>

    /**
     * Unlike the add and update function calls, this edge-function delete takes Authorization and
     * apikey header parameters.
     */
    @POST("functions/v1/delete-playlist")
    suspend fun deletePlaylistFunction(
        @Header("Authorization") authorization: String,
        @Header("apikey") apiKey: String,
        @Body request: PlaylistDeleteFunctionRequest
    ): Response<Unit>

    /**
     * Sends LicenseCheckRequest as the only input. getDevicePlaylists reuses this same request
     * type.
     */
    @POST("functions/v1/check-license")
    suspend fun checkLicense(
        @Body request: LicenseCheckRequest
    ): Response<LicenseCheckResponse>

    @POST("functions/v1/check-update")
    suspend fun checkUpdate(
        @Body request: CheckUpdateRequest
    ): Response<CheckUpdateResponse>

    // ========== GESTION DES DEVICES ==========
    
    @POST("functions/v1/register-device")
    suspend fun registerDevice(
        @Body request: DeviceRegistrationRequest
    ): Response<DeviceRegistrationResponse>
    
    /**
     * macQuery needs the same PostgREST operator prefix, for example "eq.00:11:22:33:44:55".
     * select defaults to "*", so every column is returned unless the caller narrows it. The JSON
     * array decodes to untyped maps, and an empty list means no device matched.
     */
    @GET("rest/v1/devices")
    suspend fun getDeviceByMac(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("mac_address") macQuery: String,
        @Query("select") select: String = "*"
    ): Response<List<Map<String, Any>>>

    // ========== ATTRIBUTION PAIR / TV ==========

    @POST("functions/v1/assign-playlist-profile")
    suspend fun assignPlaylistProfile(
        @Body request: AssignPlaylistProfileRequest
    ): Response<Unit>

    // ========== PROFILS TV ==========

    @POST("functions/v1/delete-profile")
    suspend fun deleteProfileFunction(
        @Body request: DeleteProfileRequest
    ): Response<DeleteProfileResponse>

    /**
     * The request and response models are typed, unlike the map-based REST calls above.
     */
    @POST("functions/v1/save-profile")
    suspend fun saveProfileFunction(
        @Body request: SaveProfileRequest
    ): Response<SaveProfileResponse>

    @POST("functions/v1/get-device-profiles")
    suspend fun getDeviceProfiles(
        @Body request: DeviceProfilesRequest
    ): Response<DeviceProfilesResponse>

    /**
     * Identifies the device with the same LicenseCheckRequest payload as checkLicense, so one
     * request object can feed both calls.
     */
    @POST("functions/v1/get-device-playlists")
    suspend fun getDevicePlaylists(
        @Body request: LicenseCheckRequest
    ): Response<DevicePlaylistsResponse>

    // ========== APPAIRAGE COMPTE ==========

    @POST("functions/v1/link-device")
    suspend fun linkDevice(
        @Header("Authorization") authorization: String,
        @Header("apikey") apiKey: String,
        @Body request: LinkDeviceRequest
    ): Response<LinkDeviceResponse>

    // ========== APPAIRAGE DE PAIR ==========

    @POST("functions/v1/pair-start")
    suspend fun pairStart(
        @Body request: PairStartRequest
    ): Response<PairStartResponse>

    @POST("functions/v1/pair-status")
    suspend fun pairStatus(
        @Body request: PairStatusRequest
    ): Response<PairStatusResponse>

    /**
     * A POST with no body. The caller is identified only by the Authorization and apikey headers.
     */
    @POST("functions/v1/list-account-devices")
    suspend fun listAccountDevices(
        @Header("Authorization") authorization: String,
        @Header("apikey") apiKey: String
    ): Response<AccountDevicesResponse>

    /**
     * Declares no headers, so only the ClaimProfilesRequest body is sent by this declaration.
     */
    @POST("functions/v1/claim-profiles")
    suspend fun claimProfiles(
        @Body request: ClaimProfilesRequest
    ): Response<ClaimProfilesResponse>

    /**
     * Request and response types keep their French names, SynchroLectureRequete and
     * SynchroLectureReponse, while the endpoint path is playback-sync.
     */
    @POST("functions/v1/playback-sync")
    suspend fun synchroLecture(
        @Body request: SynchroLectureRequete
    ): Response<SynchroLectureReponse>

    // ========== INSTALLATION ==========

    @POST("rest/v1/rpc/record_install_source")
    suspend fun recordInstallSource(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Body request: Map<String, @JvmSuppressWildcards Any>
    ): Response<Boolean>

}

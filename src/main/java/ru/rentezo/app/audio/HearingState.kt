package ru.rentezo.app.audio

/** Снимок состояния усилителя, как его публикует [HearingEngine.publish]. */
data class HearingState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val route: OutputRoute = OutputRoute(0, "", RouteQuality.NONE),
    val sampleRate: Int = 0,
    val framesPerBurst: Int = 0,
    val outputBufferFrames: Int = 0,
    val inputBufferFrames: Int = 0,
    val inputSampleRate: Int = 0,
    val rateMismatch: Boolean = false,
    val exclusive: Boolean = false,
    val lowLatency: Boolean = false,
    val xruns: Int = 0,
    val restarts: Int = 0,
    val callbackCount: Int = 0,
    val starvedCallbacks: Int = 0,
    val lastError: Int = 0,
    val inputPeakDbfs: Float = -120f,
    val outputPeakDbfs: Float = -120f,
    val latencyMs: Float = 0f,
    val unprocessedMic: Boolean = false,
    val transport: Int = TRANSPORT_NONE,
)

package com.solnolio.notedetection.audio

import android.content.Context

import java.io.Closeable
import java.nio.ByteBuffer

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.metadata.MetadataExtractor

// Owns the TFLite interpreter and the direct ByteBuffers used for its
// input and output tensors.
class InferenceBackend(context: Context, file: String) :
    Closeable {
    private val tag = "InferenceBackend"
    private val interpreter: Interpreter

    var modelVersion: String = ""

    // Model I/O dimensions read from the tensor shapes
    val magnitudesPerFrame: Int
    val frameCount: Int
    val confidenceCount: Int

    // Direct ByteBuffer passed to TFLite as the input tensor.
    var inputBuffer: ByteBuffer

    // Direct ByteBuffer holding the confidence scores after the interpreter has run.
    var outputBuffer: ByteBuffer

    init {
        val modelBuffer = FileUtil.loadMappedFile(context, file)
        val options = Interpreter.Options()
        options.setNumThreads(2)
        interpreter = Interpreter(modelBuffer, options)
        interpreter.allocateTensors()

        // Read model version from the model metadata; empty if unavailable.
        try {
            val extractor = MetadataExtractor(modelBuffer)
            modelVersion = extractor.modelMetadata.version()
        } catch (e: Exception) {
            modelVersion = ""
        }

        // ====== Model tensor dimensions ======
        val inputShape = interpreter.getInputTensor(0).shape()
        val outputShape = interpreter.getOutputTensor(0).shape()

        magnitudesPerFrame = inputShape[1]
        frameCount = inputShape[2]
        confidenceCount = outputShape[1]

        // ====== Direct ByteBuffers ======
        // magnitudes × frames × 4 bytes/float
        inputBuffer = ByteBuffer
            .allocateDirect(frameCount * Float.SIZE_BYTES * magnitudesPerFrame)
        // confidences × 4 bytes/float
        outputBuffer = ByteBuffer.allocateDirect(confidenceCount * Float.SIZE_BYTES)
    }

    override fun close() = interpreter.close()

    fun runInterpreterAndPrepareBuffers() {
        // Reset output buffer position to start
        outputBuffer.position(0)

        // Run inference
        interpreter.run(inputBuffer, outputBuffer)

        // Reset input buffer position for the next fill
        inputBuffer.position(0)
    }
}

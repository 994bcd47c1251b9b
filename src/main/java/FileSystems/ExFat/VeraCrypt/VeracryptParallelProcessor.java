/*
 * Splits a run of sectors into contiguous chunks, at most one per worker, submits each chunk to
 * the pool and waits for all of them before advancing the caller's buffers. Every pool thread is a
 * Worker made by the thread factory, which records it in __AllWorkers so close can free its native
 * contexts. Contexts are built from the master key when each thread is created, and the pool may
 * create threads lazily as tasks arrive, so the key buffer can be read well after construction.
 */
package FileSystems.ExFat.VeraCrypt;

import FileSystems.Native;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Encrypts and decrypts sectors with XTS-AES-256, sector i of a request being data unit
 * firstDataUnit + i. The sectors are spread over a fixed pool of worker threads, one per core,
 * each with its own native contexts.
 */
public class VeracryptParallelProcessor implements AutoCloseable {

    private final ByteBuffer __MasterKey;
    private final int __Workers;
    private final List<Worker> __AllWorkers = new ArrayList<>();
    private final ExecutorService __Pool;

    public VeracryptParallelProcessor(ByteBuffer masterKey) {
        __MasterKey = masterKey;
        // One worker per available processor; this count also sets the chunk size in Process.
        __Workers = Runtime.getRuntime().availableProcessors();
        __Pool = Executors.newFixedThreadPool(__Workers, runnable -> {
            Worker worker = new Worker(runnable);
            // The factory runs on whichever thread submits a task, so adds are guarded against
            // each other and against the loop and clear in close.
            synchronized (__AllWorkers) {
                __AllWorkers.add(worker);
            }
            return worker;
        });
    }

    /**
     * A pool thread with its own encrypt and decrypt contexts.
     */
    private class Worker extends Thread {

        private final int __EncryptCtx;
        private final int __DecryptCtx;

        Worker(Runnable runnable) {
            super(runnable, "veracrypt worker");
            // Daemon threads do not keep the JVM alive if close is never called.
            setDaemon(true);
            __EncryptCtx = Native.XtsAes256InitEncryptCtx(__MasterKey);
            __DecryptCtx = Native.XtsAes256InitDecryptCtx(__MasterKey);
        }
    }

    public void Encrypt(ByteBuffer src, ByteBuffer dst, int sectorSize, long firstDataUnit) throws InterruptedException, ExecutionException {
        Process(src, dst, sectorSize, firstDataUnit, true);
    }

    public void Decrypt(ByteBuffer src, ByteBuffer dst, int sectorSize, long firstDataUnit) throws InterruptedException, ExecutionException {
        Process(src, dst, sectorSize, firstDataUnit, false);
    }

    /**
     * Transforms src's remaining bytes, whole sectors, into dst at its position; both positions
     * advance by that many bytes.
     */
    private void Process(ByteBuffer src, ByteBuffer dst, int sectorSize, long firstDataUnit, boolean encrypt) throws InterruptedException, ExecutionException {
        // Bytes short of a whole trailing sector are left untouched, and positions advance only
        // over whole sectors.
        final int sectors = src.remaining() / sectorSize;
        // Ceiling division: 10 sectors over 4 workers gives 3 per task, so the tasks cover sectors
        // 0-2, 3-5, 6-8 and 9.
        final int perTask = (sectors + __Workers - 1) / __Workers;
        final int srcStart = src.position();
        final int dstStart = dst.position();
        List<Future<Void>> tasks = new ArrayList<>();
        for (int first = 0; first < sectors; first += perTask) {
            final int from = first;
            final int to = Math.min(sectors, first + perTask);
            tasks.add(__Pool.submit((Callable<Void>) () -> {
                // The cast holds because the pool builds its threads only through the factory
                // above.
                Worker worker = (Worker) Thread.currentThread();
                for (int i = from; i < to; i++) {
                    // Each sector gets its own slice of a duplicate, so no thread moves the shared
                    // buffers' positions or limits.
                    ByteBuffer in = src.duplicate().position(srcStart + i * sectorSize).limit(srcStart + (i + 1) * sectorSize).slice();
                    ByteBuffer out = dst.duplicate().position(dstStart + i * sectorSize).limit(dstStart + (i + 1) * sectorSize).slice();
                    if (encrypt) {
                        // Sector i uses data unit firstDataUnit + i, so a sector's result does not
                        // depend on how the request was chunked.
                        Native.XtsAes256EncryptDataUnit(worker.__EncryptCtx, in, out, firstDataUnit + i);
                    } else {
                        Native.XtsAes256DecryptDataUnit(worker.__DecryptCtx, in, out, firstDataUnit + i);
                    }
                }
                return null;
            }));
        }
        // get waits for each chunk and rethrows a worker's failure as ExecutionException; other
        // chunks may still be running when it throws.
        for (Future<Void> task : tasks) {
            task.get();
        }
        // Positions move only after every task finishes, so on an exception src and dst stay where
        // they started.
        src.position(srcStart + sectors * sectorSize);
        dst.position(dstStart + sectors * sectorSize);
    }

    /**
     * Stops the pool and frees every worker's contexts.
     */
    @Override
    public void close() {
        __Pool.shutdown();
        try {
            // After at most 10 seconds, or on interrupt, the contexts below are freed whether or
            // not the pool has finished.
            __Pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it, then goes on to free the
            // contexts.
            Thread.currentThread().interrupt();
        }
        synchronized (__AllWorkers) {
            for (Worker worker : __AllWorkers) {
                Native.FreeCtx(worker.__EncryptCtx);
                Native.FreeCtx(worker.__DecryptCtx);
            }
            // Clearing keeps a second close from freeing the same contexts again.
            __AllWorkers.clear();
        }
    }
}

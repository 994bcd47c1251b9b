/*
 * FileSystems.Native.MountFuseFs: a FUSE file system (libfuse 2) holding one file whose reads and
 * writes are answered by two Java IDoReadWrite objects. The loop runs in the calling thread.
 */
#define FUSE_USE_VERSION 26

#include <errno.h>
#include <fuse.h>
#include <jni.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    JNIEnv *env;
    jobject reader;
    jobject writer;
    jmethodID method;
    const char *name;
    off_t size;
} mount_ctx;

static mount_ctx *current(void)
{
    return (mount_ctx *)fuse_get_context()->private_data;
}

static int is_file(mount_ctx *ctx, const char *path)
{
    return path[0] == '/' && strcmp(path + 1, ctx->name) == 0;
}

static int fs_getattr(const char *path, struct stat *st)
{
    mount_ctx *ctx = current();
    memset(st, 0, sizeof(*st));
    if (strcmp(path, "/") == 0) {
        st->st_mode = S_IFDIR | 0755;
        st->st_nlink = 2;
        return 0;
    }
    if (!is_file(ctx, path))
        return -ENOENT;
    st->st_mode = S_IFREG | 0644;
    st->st_nlink = 1;
    st->st_size = ctx->size;
    st->st_blksize = 512;
    st->st_blocks = ctx->size / 512;
    return 0;
}

static int fs_readdir(const char *path, void *buf, fuse_fill_dir_t fill, off_t off,
                      struct fuse_file_info *fi)
{
    if (strcmp(path, "/") != 0)
        return -ENOENT;
    fill(buf, ".", NULL, 0);
    fill(buf, "..", NULL, 0);
    fill(buf, current()->name, NULL, 0);
    return 0;
}

static int fs_open(const char *path, struct fuse_file_info *fi)
{
    return is_file(current(), path) ? 0 : -ENOENT;
}

static int fs_truncate(const char *path, off_t size)
{
    return is_file(current(), path) ? 0 : -ENOENT;
}

/* Hands the span, clamped to the file, to the Java object; answers what it returns. */
static int transfer(mount_ctx *ctx, jobject target, char *buf, size_t size, off_t off)
{
    if (off >= ctx->size)
        return 0;
    if ((off_t)size > ctx->size - off)
        size = ctx->size - off;
    JNIEnv *env = ctx->env;
    jobject buffer = (*env)->NewDirectByteBuffer(env, buf, (jlong)size);
    if (buffer == NULL)
        return -ENOMEM;
    jint res = (*env)->CallIntMethod(env, target, ctx->method, (jlong)off, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return -EIO;
    }
    return res;
}

static int fs_read(const char *path, char *buf, size_t size, off_t off, struct fuse_file_info *fi)
{
    mount_ctx *ctx = current();
    return transfer(ctx, ctx->reader, buf, size, off);
}

static int fs_write(const char *path, const char *buf, size_t size, off_t off,
                    struct fuse_file_info *fi)
{
    mount_ctx *ctx = current();
    if (off >= ctx->size)
        return -ENOSPC;
    return transfer(ctx, ctx->writer, (char *)buf, size, off);
}

static int fs_fsync(const char *path, int datasync, struct fuse_file_info *fi)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_FileSystems_Native_MountFuseFs(JNIEnv *env, jclass cls, jstring fileName,
        jstring mountDir, jlong size, jobject reader, jobject writer)
{
    struct fuse_operations ops;
    memset(&ops, 0, sizeof(ops));
    ops.getattr = fs_getattr;
    ops.readdir = fs_readdir;
    ops.open = fs_open;
    ops.truncate = fs_truncate;
    ops.read = fs_read;
    ops.write = fs_write;
    ops.fsync = fs_fsync;

    jclass type = (*env)->FindClass(env, "FileSystems/Fuse/IDoReadWrite");
    if (type == NULL)
        return -1;
    mount_ctx ctx = {
        env, reader, writer,
        (*env)->GetMethodID(env, type, "DoReadWrite", "(JLjava/nio/ByteBuffer;)I"),
        (*env)->GetStringUTFChars(env, fileName, NULL), (off_t)size
    };
    const char *mountpoint = (*env)->GetStringUTFChars(env, mountDir, NULL);

    int res = -1;
    struct fuse_args args = FUSE_ARGS_INIT(0, NULL);
    fuse_opt_add_arg(&args, "security-fuse");
    fuse_opt_add_arg(&args, "-obig_writes,fsname=security-fuse");
    struct fuse_chan *ch = fuse_mount(mountpoint, &args);
    if (ch != NULL) {
        struct fuse *f = fuse_new(ch, &args, &ops, sizeof(ops), &ctx);
        if (f != NULL) {
            res = fuse_loop(f);
            fuse_unmount(mountpoint, ch);
            fuse_destroy(f);
        } else {
            fuse_unmount(mountpoint, ch);
        }
    }
    fuse_opt_free_args(&args);
    (*env)->ReleaseStringUTFChars(env, mountDir, mountpoint);
    (*env)->ReleaseStringUTFChars(env, fileName, ctx.name);
    return res;
}

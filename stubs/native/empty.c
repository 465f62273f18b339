/* Stand-in for the face step's native libraries (libc++_shared, libtoyger): built empty so that
 * FaceLoadingActivity.facadeLibCheck can load them. The real algorithm is not part of this source. */

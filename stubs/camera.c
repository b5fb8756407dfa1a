/*
 * Stand-in for the native "camera" library, a device layer that this machine lacks. It holds only
 * listCameras, the one member that runs off Windows. It lists the cameras named in the environment
 * variable CAMERAS, separated by ';' (index = position), or two cameras of its own when CAMERAS is
 * unset. The Maven build compiles it into target/libcamera.so.
 */
#include <stdlib.h>
#include <string.h>

typedef struct {
	char *name;
	int index;
} camera;

/* Returns 0 and sets *camera_list to an array of *camera_count cameras, or -1 when out of memory. */
int listCameras(camera **camera_list, int *camera_count) {
	const char *names = getenv("CAMERAS");
	char *copy = strdup(names ? names : "Stand-in Camera A;Stand-in Camera B");
	if (copy == NULL)
		return -1;
	/* A name takes at least one character and its separator. */
	camera *list = malloc((strlen(copy) / 2 + 1) * sizeof(camera));
	if (list == NULL)
		return -1;
	int count = 0;
	for (char *name = strtok(copy, ";"); name != NULL; name = strtok(NULL, ";")) {
		list[count].name = name;
		list[count].index = count;
		count++;
	}
	*camera_list = list;
	*camera_count = count;
	return 0;
}

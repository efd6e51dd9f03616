#import <UIKit/UIKit.h>

// the entry point of the ahead-of-time compiled app: runs the Java main class
extern int gvmMain(int argc, char *argv[]);

extern int gvmArgc;
extern char **gvmArgv;

@interface AppDelegate : UIResponder <UIApplicationDelegate>

@property (strong, nonatomic) UIWindow *window;

@end

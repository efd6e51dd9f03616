#import "AppDelegate.h"

int gvmArgc;
char **gvmArgv;

@implementation AppDelegate

- (BOOL)application:(UIApplication *)application didFinishLaunchingWithOptions:(NSDictionary *)launchOptions {
    [NSThread detachNewThreadWithBlock:^{
        gvmMain(gvmArgc, gvmArgv);
    }];
    return YES;
}

@end

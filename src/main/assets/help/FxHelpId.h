/* Help topic ids the engine passes to GetHelpId; CFxHelpActivity maps a name through topicmapping.ali. */
#define HELP_CONTENTS 1

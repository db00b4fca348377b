/**
 * The configuration form of an FTP, FTPS or SFTP mount: <ftp-configuration config="..."></ftp-configuration>.
 * Each value is stored in the mount's config under the key that ConnectionSettings reads.
 * The texts come from the plugin's messages, which the combined script holds in window.msg.
 */
angular.module( 'drive' ).directive( 'ftpConfiguration', [ '$http', function( $http ) {
    var msg = function( key ) {
        return ( window.msg || {} )[ key ] || key;
    };
    return {
        restrict: 'E',
        scope: { config: '=' },
        template:
            '<div class="ftp-configuration">' +
            '<label>{{ msg("taskplanner.ftp.resulthandler.protocol") }}<select ng-model="config.protocol">' +
            '<option value="ftp">FTP</option><option value="ftps">FTPS (Implicit TLS)</option>' +
            '<option value="ftpes">FTPS (Explicit TLS)</option><option value="sftp">Secure FTP</option></select></label>' +
            '<label>{{ msg("taskplanner.ftp.resulthandler.server") }}<input type="text" ng-model="config.server"></label>' +
            '<label ng-if="config.protocol == \'ftp\' || config.protocol == \'ftpes\'">{{ msg("taskplanner.ftp.resulthandler.portftp") }}' +
            '<input type="text" ng-model="config.portftp" placeholder="21"></label>' +
            '<label ng-if="config.protocol == \'ftps\'">{{ msg("taskplanner.ftp.resulthandler.portftps") }}' +
            '<input type="text" ng-model="config.portftps" placeholder="990"></label>' +
            '<label ng-if="config.protocol == \'sftp\'">{{ msg("taskplanner.ftp.resulthandler.portsftp") }}' +
            '<input type="text" ng-model="config.portsftp" placeholder="22"></label>' +
            '<label ng-if="config.protocol != \'sftp\'"><input type="checkbox" ng-model="config.passive" ng-true-value="\'true\'" ng-false-value="\'false\'">' +
            '{{ msg("taskplanner.ftp.resulthandler.passiveconnection") }}</label>' +
            '<label ng-if="config.protocol == \'ftp\'">{{ msg("taskplanner.ftp.resulthandler.logontype") }}<select ng-model="config.logintype">' +
            '<option value="ANONYMOUS">{{ msg("taskplanner.ftp.resulthandler.logontype.anonymous") }}</option>' +
            '<option value="USER_PASSWORD">{{ msg("taskplanner.ftp.resulthandler.logontype.userpassword") }}</option></select></label>' +
            '<label ng-if="config.protocol == \'sftp\'">{{ msg("taskplanner.ftp.resulthandler.logontype") }}<select ng-model="config.logintype_secure">' +
            '<option value="USER_PASSWORD">{{ msg("taskplanner.ftp.resulthandler.logontype.userpassword") }}</option>' +
            '<option value="USER_KEYFILE">{{ msg("taskplanner.ftp.resulthandler.logontype.keyfile") }}</option></select></label>' +
            '<label ng-if="!anonymous()">{{ msg("taskplanner.ftp.resulthandler.username") }}<input type="text" ng-model="config.username"></label>' +
            '<label ng-if="!anonymous() && !keyfile()">{{ msg("taskplanner.ftp.resulthandler.password") }}<input type="password" ng-model="config.password"></label>' +
            '<label ng-if="keyfile()">{{ msg("taskplanner.ftp.resulthandler.privatekey") }}<textarea ng-model="config.privatekey"></textarea></label>' +
            '<label ng-if="keyfile()">{{ msg("taskplanner.ftp.resulthandler.privatekey.password") }}<input type="password" ng-model="config.passwordForPrivateKey"></label>' +
            '<button type="button" ng-click="test()">{{ msg("ftp.drive.test.button") }}</button>' +
            '<div class="ftp-test-result" ng-if="result" ng-class="{ \'ftp-test-failure\': !result.success }">{{ result.message }}</div>' +
            '</div>',
        link: function( scope ) {
            scope.msg = msg;
            scope.config.protocol = scope.config.protocol || 'ftp';
            scope.config.logintype = scope.config.logintype || 'USER_PASSWORD';
            scope.config.logintype_secure = scope.config.logintype_secure || 'USER_PASSWORD';
            scope.anonymous = function() {
                return scope.config.protocol == 'ftp' && scope.config.logintype == 'ANONYMOUS';
            };
            scope.keyfile = function() {
                return scope.config.protocol == 'sftp' && scope.config.logintype_secure == 'USER_KEYFILE';
            };
            scope.test = function() {
                scope.result = null;
                $http.post( 'service/ftp.drive.testconnection', { properties: scope.config } ).then( function( response ) {
                    scope.result = response.data;
                }, function( response ) {
                    scope.result = { success: false, message: String( response.data || response.status ) };
                } );
            };
        }
    };
} ] );

// Configuration of the local Parse backend: the real parse-server from npm, standing in for the
// app's hosted Parse service, on PostgreSQL with PostGIS (start.sh makes the database).
// App id and client key are the two strings that MumbleApplication passes.
const open = { '*': true };

module.exports = {
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'mumble-local-master-key',
  databaseURI: process.env.MUMBLE_DATABASE_URI || 'postgres://mumble:mumble@localhost:5432/mumble',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: 'http://localhost:1337/parse',
  cloud: __dirname + '/cloud.js',
  // The app's first save creates class User.
  allowClientClassCreation: true,
  // Counts that a post lacks are 0, as the app reads them, so they sort as 0 too.
  schema: {
    definitions: [
      {
        className: 'Mumble',
        fields: {
          content: { type: 'String' },
          userLocation: { type: 'GeoPoint' },
          msgLocation: { type: 'String' },
          tags: { type: 'Array' },
          userID: { type: 'String' },
          likesCount: { type: 'Number', defaultValue: 0 },
          commentsCount: { type: 'Number', defaultValue: 0 },
        },
        classLevelPermissions: {
          find: open, count: open, get: open, create: open, update: open, delete: open, addField: open,
          protectedFields: { '*': [] },
        },
      },
      {
        className: 'Comments',
        fields: {
          content: { type: 'String' },
          mumbleID: { type: 'String' },
          userID: { type: 'String' },
          likesCount: { type: 'Number', defaultValue: 0 },
        },
        classLevelPermissions: {
          find: open, count: open, get: open, create: open, update: open, delete: open, addField: open,
          protectedFields: { '*': [] },
        },
      },
    ],
  },
};

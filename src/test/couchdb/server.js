// CouchDB-protocol server for the tests (the replication source of the Couchbase jobs):
// express-pouchdb, from the npm registry, over in-memory PouchDB, on 127.0.0.1 behind Basic auth.
// Usage: node server.js USER PASSWORD; prints the port it listens on and ends when its input closes.
const express = require('express');
const PouchDB = require('pouchdb-core').plugin(require('pouchdb-adapter-memory'));
const [user, password] = process.argv.slice(2);
const app = express();
app.use((req, res, next) => req.headers.authorization === 'Basic ' + Buffer.from(user + ':' + password).toString('base64')
	? next() : res.status(401).json({error: 'unauthorized', reason: 'Name or password is incorrect.'}));
app.use(require('express-pouchdb')(PouchDB.defaults({adapter: 'memory'}), {mode: 'minimumForPouchDB', inMemoryConfig: true}));
const server = app.listen(0, '127.0.0.1', () => console.log(server.address().port));
process.stdin.on('end', () => process.exit()).resume();
